/*
 * Shows one row per recorded test step, built from each TestStepResult in a list that MainActivity
 * adds to and clears on the UI thread before invalidating this adapter.
 */
package com.elnoro.test.connectivitytester;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {

    Context mContext;
    /**
     * This is the same list object MainActivity reaches through resultAdapter.resultList, so
     * entries added there appear here after the next redraw.
     */
    ArrayList<TestBase.TestStepResult> resultList;
    public CustomAdapter(Context context, ArrayList<TestBase.TestStepResult> resultList) {
        mContext = context;
        this.resultList = resultList;

    }
    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TestBase.TestStepResult msg = resultList.get(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rowView = inflater.inflate(R.layout.list_item,null);
        TextView result_text = rowView.findViewById(R.id.result_text);
        TextView step_name = rowView.findViewById(R.id.step_name);
        TextView message = rowView.findViewById(R.id.message);
        // The result text and colour come from the step's own testResult, read each time the row
        // is drawn. Any result other than PASSED, SKIPPED included, gets the failed colour.
        result_text.setText(msg.step.testResult.name());
        result_text.setTextColor(mContext.getResources().getColor(msg.step.testResult == TestBase.TestResult.PASSED ? R.color.test_passed : R.color.test_failed));
        step_name.setText(msg.step.testName);
        message.setText(msg.message);
        return rowView;
    }
}
