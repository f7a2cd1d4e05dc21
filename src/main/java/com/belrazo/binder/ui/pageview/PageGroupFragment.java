/*
 * Shows the pages of one file in a multi-page container and forwards page taps to the event bus.
 * onCreate builds a SignatureFile or plain FileEntity from the parceled BinderFileVO argument,
 * copying only its item and object ids, and hands it to a PageGroupPresenterImpl. onViewCreated
 * then wires the container and attaches this fragment as the view, which makes the presenter push
 * the document's pages back through setListItems. Preview taps post an ActionEvent, and both
 * preview taps and the close button hide the keyboard.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.files.PagePreview;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MultiPagesContainer;
import com.belrazo.mepsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.List;

public class PageGroupFragment extends BaseFragment implements ActionBarHost, PageGroupView, PagePreview.OnPreviewClickListener, View.OnClickListener {

    /**
     * Built in onCreate and read by the action bar callback for its title, so the action bar must
     * not be configured before onCreate has run.
     */
    private FileEntity document;
    private MultiPagesContainer pagesContainer;

    private PageGroupPresenter presenter;

    /**
     * Returns null when the fragment has no arguments; otherwise unwraps the Parceler-wrapped
     * value stored under the "vo" key.
     */
    private BinderFileVO getFileVO() {
        if (getArguments() == null) {
            return null;
        }

        return Parcels.unwrap(getArguments().getParcelable("vo"));
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean contextMenuMode) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(document.getName());
                actionBar.showBackButton();
                actionBar.setLeftText(R.string.Close);
            }
        };
    }

    /**
     * Posts the clicked page as an action event and hides the keyboard.
     */
    @Override
    public void onPreviewClick(BinderPage item) {
        // The tapped page travels on the event together with the action code 169; subscribers on
        // the default EventBus decide what to do with it.
        ActionEvent ae = new ActionEvent(item, 169);
        EventBus.getDefault().post(ae);
        com.belrazo.binder.ui.util.UiUtils.hideKeyboard(getContext(), mRootView);
    }

    @Override
    public void onClick(View v) {
        UiUtils.hideKeyboard(getContext(), mRootView);
    }

    @Override
    public void onPageChecked(BinderPage idBinderPage, boolean check) {

    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PageGroupPresenterImpl();
        // fileVO is used here without a null check, so the fragment needs its "vo" argument set
        // before it is created.
        BinderFileVO fileVO = getFileVO();
        if(fileVO.isSignFile()) {
            this.document = new SignatureFile();
        } else {
            this.document = new FileEntity();
        }
        // Only the two ids are copied into the new entity; the presenter reads the pages from this
        // entity later, in attachView.
        this.document.setItemId(fileVO.getItemId());
        this.document.setObjectId(fileVO.getObjectId());
        presenter.initialize(document);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_page_group, container, false);
        return mRootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pagesContainer = view.findViewById(R.id.multi_pages_container);
        pagesContainer.setOnPreviewClickListener(this);
        // Must run after pagesContainer is assigned, because attachView calls setListItems at once
        // when a document was initialized.
        presenter.attachView(this);
        View v = view.findViewById(R.id.btn_close);
        v.setOnClickListener(this);
    }

    @Override public void setListItems(List<BinderPage> pages) {
        pagesContainer.setListItems(pages);
    }
}
