/*
 * Backs a list view with SCADUAL entries, showing each entry's user name, begin time and end time
 * in an item_scadual row.
 */
package ir.evrimex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.item.SCADUAL;

import java.util.List;

public class LazyAdapterS extends BaseAdapter {


    Context context;
    List<SCADUAL> scaduals;
    private LayoutInflater inflater = null;

    public LazyAdapterS(Context context, List<SCADUAL> scaduals) {

        this.context = context;
        this.scaduals = scaduals;
        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return scaduals.size();
    }

    public Object getItem(int position) {
        // This returns the position itself, boxed, rather than the SCADUAL at that position;
        // getItemId below also returns the position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SCADUAL scadual = scaduals.get(position);
        // A fresh row is inflated on every call and convertView is not reused; passing parent with
        // false takes layout params from it without attaching the view.
        View vi = inflater.inflate(R.layout.item_scadual, parent, false);
        TextView name = vi.findViewById(R.id.name);
        TextView bdate = vi.findViewById(R.id.Bdate);
        TextView edate = vi.findViewById(R.id.Edate);
        name.setText(scadual.getUName());
        bdate.setText(scadual.getBTime());
        edate.setText(scadual.getETime());
        return vi;
    }
}
