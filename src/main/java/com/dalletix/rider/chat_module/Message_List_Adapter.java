/*
 * Fills a ListView with chat messages, one row per ChatMessage. Every row layout holds both an
 * incoming and an outgoing bubble, and only one is made visible. Views are found once per inflated
 * row and kept in a ViewHolder tag for reuse. The sender id is compared with "R" plus the current
 * rider id to decide which bubble shows. Type "2" messages show an audio icon instead of text and
 * pass their link and id to the hosting ChatRoom's onAudioClick, so audio rows only work when the
 * activity is a ChatRoom.
 */
package com.dalletix.rider.chat_module;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.util.ArrayList;
import java.util.List;

public class Message_List_Adapter extends BaseAdapter
{
    boolean isPlaying = false;
    private Activity activity;
    List<ChatMessage> chatMessage;

    public Message_List_Adapter(Activity activity, ArrayList<ChatMessage> chatMessage)
    {
        this.chatMessage = chatMessage;
        this.activity = activity;
    }

    public int getCount()
    {
        return chatMessage.size();
    }

    public Object getItem(int position)
    {
        return chatMessage.get(position);
    }

    public long getItemId(int position)
    {
        // The list position doubles as the row id, so ids change whenever items are inserted or
        // removed before a message.
        return position;
    }

    public static class ViewHolder
    {
        public RelativeLayout relative_Other_Message, relative_My_Message;
        LinearLayout linear_my_text_message;
        public ImageView img_Other_Audio, img_My_Audio;
        public TextView txt_Other_Date, txt_My_Date;
        public TextView txt_Other_Message, txt_My_Message;
        public TextView txt_Other_Sender_Name, txt_My_Sender_Name;
        public ImageView img_Read_Status;
    }

    @Override
    public View getView(int Postion, View convertView, ViewGroup parent)
    {
        View singleMessage = convertView;
        ViewHolder holder;

        LayoutInflater inflater = activity.getLayoutInflater();

        // A null convertView means a new row; otherwise the recycled row's ViewHolder is read back
        // from its tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            // Inflated with no parent, so layout parameters from the ListView are not applied to
            // the root.
            singleMessage = inflater.inflate(R.layout.list_chat_message, null);
            holder.img_Other_Audio = (ImageView) singleMessage.findViewById(R.id.img_Other_Audio);
            holder.img_My_Audio = (ImageView) singleMessage.findViewById(R.id.img_My_Audio);
            holder.linear_my_text_message = (LinearLayout) singleMessage.findViewById(R.id.linear_my_text_message);
            holder.relative_Other_Message = (RelativeLayout) singleMessage.findViewById(R.id.relative_Other_Message);
            holder.relative_My_Message = (RelativeLayout) singleMessage.findViewById(R.id.relative_My_Message);
            holder.txt_Other_Date = (TextView) singleMessage.findViewById(R.id.txt_Other_Date);
            holder.txt_My_Date = (TextView) singleMessage.findViewById(R.id.txt_My_Date);
            holder.txt_Other_Message = (TextView) singleMessage.findViewById(R.id.txt_Other_Message);
            holder.txt_My_Message = (TextView) singleMessage.findViewById(R.id.txt_My_Message);
            holder.txt_Other_Sender_Name = (TextView) singleMessage.findViewById(R.id.txt_Other_Sender_Name);
            holder.txt_My_Sender_Name = (TextView) singleMessage.findViewById(R.id.txt_My_Sender_Name);
            holder.img_Read_Status = (ImageView) singleMessage.findViewById(R.id.img_Read_Status);

            singleMessage.setTag(holder);
        } else
        {
            holder = (ViewHolder) singleMessage.getTag();
        }

        final ChatMessage chats = chatMessage.get(Postion);

        final String message = chats.getMessage();
        String send_on = chats.getSend_on();
        // send_on is converted from UTC to the device's local time by Support before display.
        send_on = Support.Show_Format_Date_UTC_TO_Local(send_on);
        String sender_name = chats.getSender_name();
        final String sender = chats.getSender();
        String read = chats.getRead();
        String type;

        // A missing or empty type is treated as "1", a plain text message.
        if (chats.getType() != null && !chats.getType().isEmpty())
        {
            type = chats.getType();
        } else
        {
            type = "1";
        }

        // Both bubbles are filled each time, since which one shows is decided only at the end.
        holder.txt_Other_Message.setText(message);
        holder.txt_My_Message.setText(message);
        holder.txt_Other_Sender_Name.setText(sender_name);
        // Own messages always show "You" instead of the stored sender name.
        holder.txt_My_Sender_Name.setText("You");
        holder.txt_Other_Date.setText(send_on);
        holder.txt_My_Date.setText(send_on);

        // A read value of "0" shows the unread icon; any other value shows the read icon.
        if (read.equals("0"))
        {
            holder.img_Read_Status.setImageResource(R.drawable.ic_message_unread);
        } else
        {
            holder.img_Read_Status.setImageResource(R.drawable.ic_message_read);
        }

        if (type.equals("1"))
        {
            holder.txt_My_Message.setVisibility(View.VISIBLE);
            holder.txt_Other_Message.setVisibility(View.VISIBLE);
            holder.img_My_Audio.setVisibility(View.GONE);
            holder.img_Other_Audio.setVisibility(View.GONE);
            // Listeners are cleared for text rows because a recycled row may still hold audio
            // click handlers from an earlier bind.
            holder.linear_my_text_message.setOnClickListener(null);
            holder.relative_Other_Message.setOnClickListener(null);
        } else if (type.equals("2"))
        {
            holder.txt_My_Message.setVisibility(View.GONE);
            holder.txt_Other_Message.setVisibility(View.GONE);
            holder.img_My_Audio.setVisibility(View.VISIBLE);
            holder.img_Other_Audio.setVisibility(View.VISIBLE);

            // On the outgoing side only the inner text area is clickable, while on the incoming
            // side the whole bubble is.
            holder.linear_my_text_message.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((ChatRoom) activity).onAudioClick(chats.getLink(), chats.getId());
                }
            });

            holder.relative_Other_Message.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((ChatRoom) activity).onAudioClick(chats.getLink(), chats.getId());
                }
            });

        }

        // Outgoing messages carry sender ids of the form "R" followed by the rider id, e.g. rider
        // 42 sends as "R42"; those rows show the own bubble and hide the incoming one.
        if (sender.equals("R" + Vars.Static_OBJ.getRiderId()))
        {
            holder.relative_Other_Message.setVisibility(View.GONE);
            holder.relative_My_Message.setVisibility(View.VISIBLE);
        } else
        {
            holder.relative_Other_Message.setVisibility(View.VISIBLE);
            holder.relative_My_Message.setVisibility(View.GONE);
        }
        return singleMessage;
    }
}
