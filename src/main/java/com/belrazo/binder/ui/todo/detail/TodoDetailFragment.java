package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.flow.todo.TodoCommentFragment;
import com.belrazo.mepsdk.R;

/**
 * A to-do's details, shown beside a to-do list or a chat: the to-do's comment page for the
 * arguments given (a "BinderTodoVO").
 */
public class TodoDetailFragment extends Fragment {

    /**
     * Asked to show a to-do's details.
     */
    public interface Listener {
        void onTodoSelected(BinderObject todo, boolean fromChat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            Fragment comments = new TodoCommentFragment();
            comments.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.layout_todo_detail, comments, TodoCommentFragment.class.getSimpleName()).commit();
        }
    }
}
