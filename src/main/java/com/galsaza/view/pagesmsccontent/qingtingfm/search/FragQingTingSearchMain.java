/*
 * Searches QingTing albums by the words typed and opens the programme page of the album tapped.
 * The search button trims the text and passes it to search, which queries QingTingRequest with the
 * session token. On success, the album list and the adapter's names are replaced together, so a
 * row's position points to the same album in albums.
 */
package com.galsaza.view.pagesmsccontent.qingtingfm.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.qingting.ActionManager;
import com.galsaza.action.qingtingfm.QingTingRequest;
import com.galsaza.model.qingting.album.QingTingAlbum;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qingtingfm.FragTabQingTingBase;

import java.util.ArrayList;
import java.util.List;

/**
 * QingTing search: the albums whose names match the typed words; one opens its programmes.
 */
public class FragQingTingSearchMain extends FragTabQingTingBase {
    private EditText searchEdit;
    private ListView resultList;
    /**
     * Kept in step with the adapter: row i shows the name of albums.get(i), and the click handler
     * relies on that.
     */
    private final List<QingTingAlbum> albums = new ArrayList<QingTingAlbum>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views and listeners are built only once; a later call returns the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qingting_search_main, null);
            searchEdit = (EditText) rootView.findViewById(R.id.qingting_search_edit);
            resultList = (ListView) rootView.findViewById(R.id.qingting_search_list);
            Button searchButton = (Button) rootView.findViewById(R.id.qingting_search_btn);
            // The adapter holds only the album names and starts empty.
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
            resultList.setAdapter(adapter);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input made only of spaces trims to "" and search ignores it.
                    search(searchEdit.getText().toString().trim());
                }
            });
            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The detail page gets the tapped album and is added in the R.id.vfrag
                    // container.
                    FragQingTingSearchAlbumShowDetails detail = new FragQingTingSearchAlbumShowDetails();
                    detail.setAlbum(albums.get(position));
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
                }
            });
        }
        return rootView;
    }

    private void search(String keyword) {
        // An empty keyword returns without a request and leaves the earlier results in place.
        if (keyword.length() == 0) {
            return;
        }
        QingTingRequest.searchAlbums(ActionManager.getInstance().getSession().token, keyword,
                new QingTingRequest.SearchCallback() {
                    @Override
                    public void onSuccess(List<QingTingAlbum> result) {
                        // Both lists are cleared and refilled in the same order, so positions stay
                        // aligned.
                        albums.clear();
                        albums.addAll(result);
                        adapter.clear();
                        for (QingTingAlbum album : result) {
                            adapter.add(album.name);
                        }
                        adapter.notifyDataSetChanged();
                        // The empty view is requested when the search found nothing.
                        showEmptyView(result.isEmpty());
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // A failed search keeps the earlier results; the empty view is requested
                        // only if there were none.
                        showEmptyView(albums.isEmpty());
                    }
                });
    }
}
