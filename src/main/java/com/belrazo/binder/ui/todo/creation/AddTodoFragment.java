/*
 * Creates a to-do in one binder. onCreateView points the interactor at a Binder that carries only
 * the board id from the "UserBinderVO" argument, then wires the save button. A blank title stops
 * with an alert. Otherwise the title and note go to createTodo, whose callback either finishes the
 * activity with RESULT_OK or shows the error message.
 */
package com.belrazo.binder.ui.todo.creation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

/**
 * Adds a to-do to the binder of the "UserBinderVO" argument: its title, which must not be blank,
 * and an optional note. The screen closes with an OK result once the to-do exists.
 */
public class AddTodoFragment extends Fragment {
    public static final int REQUEST_CODE = 110;
    /**
     * One interactor per fragment; it is bound to the binder in onCreateView before any save can
     * call it.
     */
    private final BinderInteractor2Impl interactor = new BinderInteractor2Impl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_todo, container, false);
        UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        Binder binder = new Binder();
        // The Binder is built locally and only its object id, the board id, is set; that id is
        // what ties the to-do to its binder.
        binder.setObjectId(vo.toUserBinder().getBoardId());
        // This must run before createTodo so the interactor knows the target binder; no listener
        // is given.
        interactor.setBinderListener(binder, null);
        final EditText titleInput = (EditText) view.findViewById(R.id.et_add_todo_title);
        final EditText noteInput = (EditText) view.findViewById(R.id.et_add_todo_note);
        view.findViewById(R.id.btn_add_todo_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a title of spaces count as blank: "  " becomes "" and shows the
                // alert instead of saving.
                String title = titleInput.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    MXAlertDialog.showAlert(getActivity(), AppResources.getString(R.string.To_Do_title_is_required), null);
                    return;
                }
                // The note is sent untrimmed and may be empty; the third argument is passed as
                // null.
                interactor.createTodo(title, noteInput.getText().toString(), null, new Callback<BinderTodo>() {
                    @Override
                    public void onCompleted(BinderTodo todo) {
                        // The callback can arrive after the fragment has left its activity, when
                        // getActivity() returns null; nothing is finished then.
                        Activity activity = getActivity();
                        if (activity != null) {
                            UiUtils.finishWithResult(activity, Activity.RESULT_OK, null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        UiUtils.showError(getActivity(), message);
                    }
                });
            }
        });
        return view;
    }
}
