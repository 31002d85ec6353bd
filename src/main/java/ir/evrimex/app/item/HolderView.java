package ir.evrimex.app.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.activity.chat;

/**
 * One expert tile; a tap opens the chat with this tile's expert.
 */
public class HolderView extends RecyclerView.ViewHolder implements View.OnClickListener {
    public String name, id;
    public TextView itemName;

    public ImageView itemImg;
    public Context context;

    public HolderView(View vi, Context context) {

        super(vi);
        itemView.setOnClickListener(this);
        itemName = vi.findViewById(R.id.txtItem);

        itemImg = vi.findViewById(R.id.imgItem);

        this.context = context;
    }


    @Override
    public void onClick(View v) {
        // The extras "IdDep" and "NameDep" carry id and name to chat; id may be null if
        // never set.
        Intent chatInt = new Intent(context, chat.class);
        chatInt.putExtra("IdDep", id);
        chatInt.putExtra("NameDep", name);
        Log.e("depID",String.valueOf(id));
        // The context must be an Activity, because the cast on the next line throws
        // ClassCastException otherwise and the current screen is finished after chat starts.
        context.startActivity(chatInt);
        ((Activity) context).finish();

    }
}
