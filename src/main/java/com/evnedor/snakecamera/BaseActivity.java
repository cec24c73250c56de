/*
 * Base screen for activities that show a back arrow: when the window has an action bar, it turns
 * on the home-as-up button and titles it with the back string, and tapping that button finishes
 * the activity.
 */
package com.evnedor.snakecamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class BaseActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Windows without an action bar skip the setup, since setBackTitle calls methods on
        // getActionBar() directly.
        if (getActionBar() != null)
        {
            setBackTitle();
        }
    }
    
    private void setBackTitle (boolean value, String text)
    {
        getActionBar().setDisplayHomeAsUpEnabled(value);
        getActionBar().setTitle(text);
    }
    private void setBackTitle(){
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.title_back));
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
