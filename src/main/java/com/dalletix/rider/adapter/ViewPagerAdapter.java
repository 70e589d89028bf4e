/*
 * Builds the pages of an in-app demo pager, one per Demo, each showing an optional image, optional
 * HTML text and previous, next and close controls. The controls call back into the hosting
 * ShowDemoActivity by casting the context, so the adapter must be created with that activity.
 * Labels for Close and the checkbox come from a DBAdapter opened in the constructor.
 * instantiateItem adds each inflated page to the container and returns the view itself as the page
 * key, which is why isViewFromObject compares by identity and destroyItem removes that same
 * object.
 */
package com.dalletix.rider.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.ShowDemoActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Demo;
import com.dalletix.rider.util.Support;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter implements IconPagerAdapter
{
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<Demo> demos;
    private DBAdapter db;

    public ViewPagerAdapter(Context context, ArrayList<Demo> demos)
    {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.demos = demos;
        try
        {
            this.db = new DBAdapter(mContext, mContext.getFilesDir().getAbsolutePath());
            this.db.prepareDatabase();
        } catch (Exception ex)
        {
            Support.SendErrorLogToServer(mContext, "android/rider/ActivityShowDemoAdapter", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    @Override
    public int getIconResId(int index)
    {
        // The icon resource id is just the page index, not a drawable id.
        return index;
    }

    @Override
    public int getCount()
    {
        return demos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        // Inflated detached, then added to the container at the end of this method.
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        final LinearLayout ContentLayout = (LinearLayout) itemView.findViewById(R.id.ContentLayout);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        TextView txt = (TextView) itemView.findViewById(R.id.txt);
        final TextView TxtPrev = (TextView) itemView.findViewById(R.id.TxtPrev);
        TextView TxtNext = (TextView) itemView.findViewById(R.id.TxtNext);
        TextView TxtClose = (TextView) itemView.findViewById(R.id.TxtClose);
        final CheckBox ChkDontShow = (CheckBox) itemView.findViewById(R.id.ChkDontShow);

        TxtClose.setText(GetName("Close"));
        ChkDontShow.setText(GetName("Dont_show_again"));

        // With a single demo there is nothing to go back to, so Prev and Close are hidden while
        // Next and the checkbox stay visible.
        if(demos.size() == 1){
            TxtPrev.setVisibility(View.GONE);
            TxtClose.setVisibility(View.GONE);
        }else{
            TxtPrev.setVisibility(View.VISIBLE);
            TxtClose.setVisibility(View.VISIBLE);
            // Edge buttons are greyed rather than hidden: with three demos, page 0 greys Prev,
            // page 2 greys Next, and page 1 shows both green.
            if (position == 0){
                TxtPrev.setBackground(mContext.getResources().getDrawable(R.color.gray_light));
            }else
            {
                TxtPrev.setBackground(mContext.getResources().getDrawable(R.color.green));
            }
            if (position + 1 == demos.size()){
                TxtNext.setBackground(mContext.getResources().getDrawable(R.color.gray_light));
            }else
            {
                TxtNext.setBackground(mContext.getResources().getDrawable(R.color.green));
            }
        }
        TxtPrev.setText("<<");
        TxtNext.setText(">>");
        TxtPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On the first page Prev does nothing, matching its grey background.
                if (position != 0)
                {
                    ((ShowDemoActivity) mContext).BtnPrev();
                }
            }
        });
        TxtNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (position != demos.size())
                {

                    ((ShowDemoActivity) mContext).BtnNxt();
                }
            }
        });
        TxtClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The checkbox decides how the demo closes: checked calls DontShow, unchecked
                // calls Skip.
                if(ChkDontShow.isChecked()){
                    ((ShowDemoActivity) mContext).DontShow();
                }else{
                    ((ShowDemoActivity) mContext).Skip();
                }
            }
        });

        ContentLayout.setVisibility(View.VISIBLE);
        Demo demo = demos.get(position);
        String mImageURL = "";
        String mInformation = "";

        // Image and Information are treated as absent when null, empty or the literal text "null".
        if (demo.Image != null && !demo.Image.isEmpty() && !demo.Image.equals("null"))
        {
            // Values already starting with http are used as full URLs; anything else is treated as
            // a path and prefixed with the AccessURL preference.
            if(demo.Image.startsWith("http")){
                mImageURL = demo.Image;
            }else
            {
                mImageURL = Support.GetPref(mContext, "AccessURL") + demo.Image;
            }
        }

        if (demo.Information != null && !demo.Information.isEmpty() && !demo.Information.equals("null"))
        {
            mInformation = demo.Information;
        }

        // Having both, only an image, or only text decides which of the two views is shown; if
        // both are absent neither view's visibility is changed here.
        if (!mImageURL.isEmpty() && !mInformation.isEmpty())
        {
            txt.setVisibility(View.VISIBLE);
            // Information is rendered as HTML markup, not plain text.
            txt.setText(Html.fromHtml(mInformation));

            imageView.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(mImageURL)
                    .into(imageView);
        } else if (!mImageURL.isEmpty())
        {
            txt.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(mImageURL)
                    .into(imageView);
        } else if (!mInformation.isEmpty())
        {
            imageView.setVisibility(View.GONE);
            txt.setVisibility(View.VISIBLE);
            txt.setText(Html.fromHtml(mInformation));
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The cast expects the pager_item root to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    private String GetName(String Key)
    {
        // Looks up the localized label text for Key in the database opened by the constructor.
        return db.GetLabel(Key);
    }
}
