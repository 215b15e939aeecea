/*
 * Search screen that shows results in the list or the grid according to mMode. It runs an SmbUtils
 * search under mCurrentPath when a non-empty query is submitted. The adapter's contents are saved
 * under "arraylist" so the results survive recreation. The up arrow finishes with RESULT_OK, which
 * the folder browser checks in onActivityResult.
 */
package com.quavevel.mhswatcher.activities;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.adapters.SmbBrowserGridAdapter;
import com.quavevel.mhswatcher.adapters.SmbBrowserListAdapter;
import com.quavevel.mhswatcher.utils.SmbUtils;

import java.util.ArrayList;

public class MyMediaSearchActivity extends MyMediaAbstractBrowserActivity implements SearchView.OnQueryTextListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymedia_search);

        stubList = (ViewStub) findViewById(R.id.stub_search_list);
        stubGrid = (ViewStub) findViewById(R.id.stub_search_grid);
        // Both stubs are inflated up front so changeView only has to switch their visibility.
        stubList.inflate();
        stubGrid.inflate();

        initToolbar();

        // This assigns mAdapter, which the restore or clear below depends on.
        changeView();

        if (savedInstanceState != null) {
            // Restores the results saved in onSaveInstanceState.
            ArrayList<SmbFileDetails> d = savedInstanceState.getParcelableArrayList("arraylist");
            mAdapter.addContents(d);
        } else {
            // A fresh start empties the adapter, so the screen opens with no entries.
            mAdapter.clearContent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current search results
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
            outState.putParcelableArrayList("arraylist", mAdapter.getContents());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mymedia_search, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Declare Listener on search view
        searchView.setOnQueryTextListener(this);
        // Shows the search field expanded instead of as an icon.
        searchView.setIconifiedByDefault(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the up arrow sets RESULT_OK here. A hardware Back press keeps the default
                // RESULT_CANCELED, so the folder browser then only rebuilds its menu.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A null or empty query returns false, meaning it was not handled, and starts no search.
        if (TextUtils.isEmpty(query)) {
            return false;
        } else {
            // Results are delivered to the adapter passed in here.
            SmbUtils.instance().search(mAdapter, mCurrentPath, query);
        }
        return true;
    }

    /**
     * Typing does nothing; only a submitted query searches.
     */
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * The same switch as in the folder browser, but with the ids of the search result views.
     */
    @Override
    protected void changeView() {
        switch (mMode) {
            case LIST_VIEW:
                stubGrid.setVisibility(View.GONE);
                stubList.setVisibility(View.VISIBLE);
                initAdapter(R.id.search_result_list);
                mAdapter = SmbBrowserListAdapter.Instance(this);
                mListView.setAdapter(mAdapter);
                break;
            case GRID_VIEW:
                stubList.setVisibility(View.GONE);
                stubGrid.setVisibility(View.VISIBLE);
                initAdapter(R.id.search_result_grid);
                mAdapter = SmbBrowserGridAdapter.Instance(this);
                mListView.setAdapter(mAdapter);
                break;
            default:
                break;
        }
    }
}
