/*
 * Feeds a chat ListView from a list of ChatMsgEntity. Each entity's getMsgType picks the left
 * layout for received messages or the right layout for sent ones. Two view types are declared, so
 * the ListView only hands back a recycled row built from the same layout. A ViewHolder kept in the
 * row's tag caches its text views, and only the text is rebound on each call.
 */
package tw.gov.prisalin.videocall.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.sip.CallActivity;

public class ChatMsgViewAdapter extends BaseAdapter {

    private static final String TAG = "ChatMsgViewAdapter";

    /**
     * getItemViewType returns these values, which must stay within 0 to getViewTypeCount() - 1.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0; //接收的消息
        int IMVT_TO_MSG = 1; //自己的消息
    }

    /**
     * The caller's list is stored as given, so changes to it show after the adapter is notified.
     */
    private List<ChatMsgEntity> coll; //消息對象數組
    private LayoutInflater mInflater; //動態指定佈局
    private Context ctx;

    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> list) {
        ctx = context;
        coll = list;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        ChatMsgEntity entity = coll.get(position);

        if (entity.getMsgType()) {
                //收到的消息
            return IMsgViewType.IMVT_COM_MSG;
        }else{
                //自己發送的消息
            return IMsgViewType.IMVT_TO_MSG;
        }

    }

    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMsgEntity entity = coll.get(position);

        boolean isComMsg = entity.getMsgType();

        ViewHolder viewHolder;
        if (convertView == null) {
            if (isComMsg) {
                convertView = mInflater.inflate(R.layout.chat_listview_item_left, null);
            } else {
                convertView = mInflater.inflate(R.layout.chat_listview_item_right, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.sendtime);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.chatcontent);

            // The limit is set once per inflated row: three quarters of CallActivity.screenWidth,
            // e.g. 1080 gives 810 px, or 320 px when the width is 0 or less.
            if(CallActivity.screenWidth > 0)
                viewHolder.tvContent.setMaxWidth(CallActivity.screenWidth * 3 / 4);
            else
                viewHolder.tvContent.setMaxWidth(320);

            viewHolder.isComMsg = isComMsg;

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

                // Runs for new and recycled rows alike, so a reused row always shows the current
                // entity.
                viewHolder.tvSendTime.setText(entity.getDate());
                viewHolder.tvContent.setText(entity.getMessage());
        

        return convertView;
    }


    static class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public TextView tvContent;
        public boolean isComMsg = true;
    }

}
