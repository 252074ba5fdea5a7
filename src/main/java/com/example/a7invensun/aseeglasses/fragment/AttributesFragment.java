package com.example.a7invensun.aseeglasses.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.a7invensun.aseeglasses.R;
import com.example.a7invensun.aseeglasses.bean.daobean.AttributeNameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.ContentEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.NameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.UserEntity;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a participant of the current project: a name and a value for each project attribute.
 * The participant is stored, each attribute is posted as a NameEntity, and the listener gets the
 * name.
 */
public class AttributesFragment extends DialogFragment {

    private OnDismissListener dismissListener;
    private EditText etName;
    private final List<AttributeNameEntity> attributes = new ArrayList<>();
    private final List<Spinner> spinners = new ArrayList<>();

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attributes, container, false);
        etName = view.findViewById(R.id.et_participant_name);
        LinearLayout attributeLayout = view.findViewById(R.id.ll_attributes);
        attributes.clear();
        spinners.clear();
        // One row per project attribute: its name and a choice of its values.
        for (AttributeNameEntity attribute : GreenDaoUtil.getInstance().queryFromAttrNameTable()) {
            LinearLayout row = new LinearLayout(getContext());
            TextView label = new TextView(getContext());
            label.setText(attribute.getAttribute_name());
            List<String> values = new ArrayList<>();
            for (ContentEntity content : attribute.getContentEntity()) {
                values.add(content.getContent());
            }
            Spinner spinner = new Spinner(getContext());
            spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, values));
            row.addView(label);
            row.addView(spinner);
            attributeLayout.addView(row);
            attributes.add(attribute);
            spinners.add(spinner);
        }
        view.findViewById(R.id.btn_create_participant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create();
            }
        });
        return view;
    }

    private void create() {
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getContext(), R.string.participantNameEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        UserEntity user = new UserEntity();
        user.setExperiment_name(SetUtil.getInstance().getOtherMessage("projectName"));
        user.setName(name);
        GreenDaoUtil.getInstance().insertToUserTable(user);
        // The subscriber stores each attribute under the current project.
        for (int i = 0; i < attributes.size(); i++) {
            NameEntity entity = new NameEntity();
            entity.setName(name);
            entity.setAttribute_name(attributes.get(i).getAttribute_name());
            entity.setContent((String) spinners.get(i).getSelectedItem());
            EventBus.getDefault().post(entity);
        }
        dismissListener.onDismiss(name);
    }

    public interface OnDismissListener {
        void onDismiss(String name);
    }
}
