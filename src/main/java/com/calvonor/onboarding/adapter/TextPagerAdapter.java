/*
 * Supplies exactly five pages of formatted onboarding text to a ViewPager, building one TextView
 * per page only when the pager asks for it. instantiateItem inflates the view, fills it according
 * to position, attaches it to the pager's container and returns the view itself as the page key.
 * destroyItem detaches that same object, and isViewFromObject matches pages by identity because
 * each key is its view.
 */
package com.calvonor.onboarding.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvator.applications.chronometer.R;

/**
 * Пажинация для текста.
 */
public class TextPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
        // Five pages, matching cases 0 to 4 below; any other position reaching instantiateItem
        // falls to the default branch and shows empty text.
        return 5;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated with a null parent so the view comes back unattached and is added to the
        // container further down; the layout's root must be a TextView or this cast throws
        // ClassCastException.
        TextView textView = (TextView)
                LayoutInflater.from(collection.getContext()).inflate(R.layout.layout_page_tutorial_text, null);

        // Html.fromHtml turns <b> into a bold span and <br /> into a line break, so position 2
        // shows a bold heading line with the body text on the next line.
        switch (position) {
            case 0:
                textView.setText(Html.fromHtml("<b>MOVE MORE</b><br />Keep track of daily steps, calories burned and total distance. Set and customize an alert to remind you to move if you've been idle for a set amount of time."));
                break;
            case 1:
                textView.setText(Html.fromHtml("<b>SLEEP BETTER</b><br />Wear your watch at night or put it under your pillow to record your sleep. Sleeptracker® provides details on how much time you spent in deep sleep, or awake."));
                break;
            case 2:
                textView.setText(Html.fromHtml("<b>IMPROVE</b><br />Get suggestions, tips, and information catered specifically to you based on your activity and sleep goal."));
                break;
            case 3:
                textView.setText(Html.fromHtml("<b>WORLD TIMER</b><br />You never have to set a time and date - traveling across time zones, your Horological Smartwatch picks up the time from your Smartphone and display new time automatically."));
                break;
            case 4:
                // The three leading breaks push the single line of this last page down by three
                // blank lines.
                textView.setText(Html.fromHtml("<br /><br /><br />Discover the partner brands"));
                break;
            default:
                textView.setText("");
                break;
        }

        // The pager shows only views added to the container, so returning the view without this
        // call would leave the page blank.
        collection.addView(textView);
        return textView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The cast holds because instantiateItem returns the TextView itself as the key.
        collection.removeView((TextView) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
