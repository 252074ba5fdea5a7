/*
 * Lists the given attribute entries in a plain Android list cell, one line each, built from the
 * attribute's name and content. The list is kept by reference, so it must not change while the
 * list view is drawing it.
 */
package com.example.a7invensun.aseeglasses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.a7invensun.aseeglasses.bean.daobean.NameEntity;

import java.util.List;

/**
 * The current participant's attributes, one "name: content" cell each.
 */
public class ShowUserAttributeAdapter extends BaseAdapter {

    private final Context context;
    private final List<NameEntity> list;

    public ShowUserAttributeAdapter(Context context, List<NameEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NameEntity getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is. A new one is inflated from simple_list_item_1, whose
        // root is a TextView, which makes the cast hold.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        NameEntity entity = list.get(position);
        // Plain string joining: an attribute "gender" with content "female" shows "gender:
        // female", and a null content shows "gender: null".
        view.setText(entity.getAttribute_name() + ": " + entity.getContent());
        return view;
    }
}
