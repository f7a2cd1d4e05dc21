package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The files of a to-do's binder; the one picked is attached to the to-do.
 */
public class BinderPickerFragment extends Fragment {
    public static final String TAG = "BinderPickerFragment";
    private TodoInteractor interactor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_binder_picker, container, false);
        BinderTodoVO vo = Parcels.unwrap(getArguments().getParcelable("arg_todo"));
        BinderTodo todo = vo.toBinderTodo();
        interactor = new TodoInteractorImpl();
        interactor.setTodo(todo, null);
        // Files and names are filled in the same loop, so a row's position is also the index of
        // its file.
        final List<FileEntity> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Each id in the binder's "files" string list becomes a file object under the to-do's
        // binder id; an empty list shows no rows.
        for (String id : new BaseEntity(todo.getBinderId(), null).getStringList("files")) {
            FileEntity file = new FileEntity();
            file.setObjectId(todo.getBinderId());
            file.setId(id);
            files.add(file);
            names.add(file.getName());
        }
        ListView list = (ListView) view.findViewById(R.id.lv_binder_files);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the tapped file is sent, as a one-item list.
                interactor.addAttachments(Collections.<BaseEntity>singletonList(files.get(position)), new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // The answer can come after the fragment has left its activity, so the
                        // screen is closed only when one is still attached.
                        if (getActivity() != null) {
                            UiUtils.popBackStack(getActivity());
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

    @Override
    public void onDestroy() {
        if (interactor != null) {
            interactor.cleanup();
        }
        super.onDestroy();
    }
}
