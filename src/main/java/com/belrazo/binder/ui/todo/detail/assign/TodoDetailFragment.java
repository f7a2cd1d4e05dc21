/*
 * Lists the members of the binder whose id comes from the "binder_id" argument and returns the one
 * the user taps. A new Binder carrying only that id supplies the members, and their display names
 * fill a simple list in the same order. A tap at position i therefore wraps members.get(i) as a
 * BinderMemberVO under "vo". Both the pick and "Unassign" end through finish, which sets RESULT_OK
 * and closes the host activity.
 */
package com.belrazo.binder.ui.todo.detail.assign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks who a to-do is assigned to among the members of its binder ("binder_id"). The pick comes
 * back as the result's "vo"; "Unassign" gives an OK result with no data.
 */
public class TodoDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_todo_assignee, container, false);
        Binder binder = new Binder();
        binder.setObjectId(getArguments().getString("binder_id"));
        // Final so the click listener can read it; names is built from it in the same order, which
        // keeps list positions and member indexes aligned.
        final List<Member> members = binder.getMembers();
        List<String> names = new ArrayList<>();
        for (Member member : members) {
            names.add(ShareUtils.getDisplayName(member));
        }
        ListView list = (ListView) view.findViewById(R.id.lv_todo_assignees);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BinderMemberVO vo = new BinderMemberVO();
                // The VO is filled from the member and wrapped with Parceler so it can travel as
                // an Intent extra.
                vo.copyFrom(members.get(position));
                finish(new Intent().putExtra("vo", Parcels.wrap(vo)));
            }
        });
        view.findViewById(R.id.btn_todo_unassign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data: a caller tells "Unassign" from a pick by the missing "vo" extra, since
                // both give RESULT_OK.
                finish(null);
            }
        });
        return view;
    }

    /**
     * Does nothing once the fragment is detached, when getActivity() returns null.
     */
    private void finish(Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
