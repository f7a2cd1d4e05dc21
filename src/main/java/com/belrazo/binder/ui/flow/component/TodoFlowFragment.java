/*
 * Lists the display names of a flow's attachments below the flow's name, read from a
 * Parceler-wrapped BinderFlowVO under "arg_base_object".
 */
package com.belrazo.binder.ui.flow.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The files attached to a flow, under its name.
 */
public class TodoFlowFragment extends Fragment {
    public static final String FRAGMENT_TAG = "TodoFlowFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_todo_flow, container, false);
        BinderFlowVO vo = Parcels.unwrap(getArguments().getParcelable("arg_base_object"));
        BinderInfo flow = vo.toBinderFlow();
        ((TextView) view.findViewById(R.id.tv_flow_name)).setText(flow.getName());
        List<String> names = new ArrayList<>();
        // Names are added in attachment order, so row positions follow getAttachments; a flow
        // without attachments shows an empty list.
        for (BaseEntity file : flow.getAttachments()) {
            names.add(FileHelper.getDisplayName(file));
        }
        ((ListView) view.findViewById(R.id.lv_flow_files)).setAdapter(
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        return view;
    }
}
