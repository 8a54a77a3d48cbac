/*
 * Lets the user pick a city to add. It builds a sorted province list with sub-cities from
 * CityDataLoader and shows it under a header holding a location slot and up to five hot cities,
 * with a live text search across provinces. onCreate must run setupList before loadHotCities,
 * because hot-city names and located city ids are looked up in provinces. Tapping a province that
 * has sub-cities opens AddCity2Activity, whose pick returns through onActivityResult. Every chosen
 * city goes to addCity, which posts it to the server, broadcasts "AddCity" and finishes. Scrolling
 * and the letter strip drive a floating overlay that shows the current index key.
 */
package com.brarilor.app.air.activity.add;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.city.LetterListView;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.manager.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppInfo;
import unnamed.ApiClient;
import unnamed.City;
import unnamed.CityDataLoader;
import unnamed.CityGroup;
import unnamed.ContextHolder;
import unnamed.LocationHelper;
import unnamed.ToastHelper;
import unnamed.ViewBinder;

/**
 * Implements OnScrollListener itself so that scroll events on totalCityList can cache item
 * positions and refresh the index overlay.
 */
public class AddCityActivity extends BaseActivity implements AbsListView.OnScrollListener {

    private LinearLayout toolBar;
    private EditText searchEdit;
    private ListView totalCityList;
    private LetterListView letterList;
    private ListView searchCityList;
    private TextView noSearchResultText;
    private ImageView cityShadowImage;

    private Handler handler;
    private OverlayHideTask hideOverlayTask;
    WindowManager windowManager;
    private TextView overlayText;
    /**
     * Set to true only in showOverlay, so onScroll touches overlayText only after it has been
     * inflated and attached to the window.
     */
    private boolean overlayShown = false;
    private boolean scrolling = false;
    private boolean cityListReady = true;

    /**
     * Keyed by the first visible list position (header included); each entry keeps that top
     * child's height and top offset from the latest scroll callback.
     */
    private SparseArray<ItemPosition> itemPositions = new SparseArray<>(0);
    private int lastIndex = 0;

    protected CityListAdapter cityListAdapter;
    protected CitySearchAdapter citySearchAdapter;

    /**
     * Resolved in the order of the server's names. When local weather is shown, entry 0 fills the
     * header location slot and the rest fill hotCityViews.
     */
    protected List<City> hotCities = new ArrayList<>();
    /**
     * Holds only level-1 cities, sorted, each with its sub-cities attached. Index i here is list
     * position i + 1 because of the header.
     */
    protected List<CityGroup> provinces = new ArrayList<>();
    protected List<CityGroup> cityGroups = new ArrayList<>();
    /**
     * Holds the loader's full city list after loadCityData, then the current search results; the
     * search list reads it by position.
     */
    protected List<City> filteredCities = new ArrayList<>();
    /**
     * Maps an index key to the list position of the first province with that key, header offset
     * included.
     */
    private HashMap<String, Integer> letterIndex;

    User user;

    ArrayList<String> hotCityNames = new ArrayList<>();
    ImageView headLocIcon;
    TextView headLocText;
    /**
     * True when PhoneManager reports local weather is not shown. The header slot then becomes a
     * locate button; otherwise it shows the first hot city.
     */
    boolean noLocalWeather = false;
    /**
     * Five views, so at most five hot cities appear besides the header slot.
     */
    TextView[] hotCityViews = new TextView[5];

    /**
     * Used for every getName call; replaced with AppInfo's language in onCreate and onResume.
     */
    String locale = "zh_CN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window when the keyboard opens, so the search field stays visible without
        // resizing the lists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        locale = AppInfo.getLanguage(this);
        setContentView(R.layout.activity_add_city);
        toolBar = findViewById(R.id.tool_bar_fl);
        searchEdit = findViewById(R.id.search_locate_content_et);
        totalCityList = findViewById(R.id.total_city_lv);
        letterList = findViewById(R.id.total_city_letters_lv);
        searchCityList = findViewById(R.id.search_city_lv);
        noSearchResultText = findViewById(R.id.no_search_result_tv);
        cityShadowImage = findViewById(R.id.city_shadow_img);

        user = User.getInstance(getApplicationContext());
        noLocalWeather = !PhoneManager.getInstance(this).isShowLocalWeather();

        // The order matters. setupViews adds the header before setupList sets the adapter, and
        // setupList fills provinces synchronously before any hot-city or location callback
        // searches it.
        setupViews();
        setupList();
        loadHotCities();
        setupSearch();

        // On first launch only coarse permission is requested, with code 100.
        // onRequestPermissionsResult records the answer, so later launches go straight to
        // locateCity.
        if (!PhoneManager.getInstance(this).hasRequestedLocation()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        } else {
            locateCity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the language after returning from another screen; rows already drawn keep
        // their text until they are rebound.
        locale = AppInfo.getLanguage(this);
    }

    private void setupViews() {
        ViewBinder.bind(this);
        setupHeader();
        // Pads the toolbar down by the status bar height from AppInfo, so its content starts below
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = AppInfo.getStatusBarHeight();
            toolBar.setPadding(0, statusBarHeight, 0, 0);
        }

        handler = new Handler();
        // A single shared instance, so removeCallbacks can cancel a pending hide before a new one
        // is posted.
        hideOverlayTask = new OverlayHideTask();
        // This adapter is rebuilt by filterCities after every query, so this first instance only
        // covers the state before any search.
        citySearchAdapter = new CitySearchAdapter(this, filteredCities);
        searchCityList.setAdapter(citySearchAdapter);
    }

    private void setupHeader() {
        // Inflated against totalCityList for its layout params but not attached; addHeaderView
        // then makes it list position 0.
        View view = getLayoutInflater().inflate(R.layout.city_list_header, totalCityList, false);
        totalCityList.addHeaderView(view);
        headLocIcon = view.findViewById(R.id.head_loc_icon);
        headLocText = view.findViewById(R.id.head_loc_text);
        hotCityViews[0] = view.findViewById(R.id.head1);
        hotCityViews[1] = view.findViewById(R.id.head2);
        hotCityViews[2] = view.findViewById(R.id.head3);
        hotCityViews[3] = view.findViewById(R.id.head4);
        hotCityViews[4] = view.findViewById(R.id.head5);

        ((View) headLocText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds a City only after updateHeader or a location lookup set one. With
                // no tag, nothing has resolved yet, so a tap asks for location.
                if (headLocText.getTag() instanceof City) {
                    // In this mode a tap makes the device's location the local weather city;
                    // locateAndSetLocal locates again rather than reading the tag.
                    if (noLocalWeather) {
                        locateAndSetLocal();
                    } else {
                        onCityClicked((City) headLocText.getTag());
                    }
                } else {
                    requestLocation();
                }
            }
        });
        for (TextView hotView : hotCityViews) {
            hotView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tags are set in updateHeader; a view left without a hot city has no tag and
                    // ignores taps.
                    if (v.getTag() instanceof City) onCityClicked((City) v.getTag());
                }
            });
        }
    }

    private void setupList() {
        loadCityData();
        cityListAdapter = new CityListAdapter(this);
        totalCityList.setAdapter(cityListAdapter);
        totalCityList.setOnScrollListener(this);
        totalCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position 0 is the list header
                if (position > 0) {
                    // The click position counts the header, so subtracting 1 gives the provinces
                    // index; for example, position 3 opens provinces[2].
                    CityGroup province = cityListAdapter.getCity(position - 1);
                    onCityClicked(province);
                }
            }
        });
        letterList.setOnTouchingLetterChangedListener(new LetterChangedListener());
        // The overlay window is created once here and removed in onDestroy.
        showOverlay();
    }

    private void loadHotCities() {
        apiClient.getHotCities(new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                Log.e("HotCity", object.toString());
                try {
                    JSONArray names = object.getJSONArray("data");
                    // Always reads six entries: one for the header slot plus five views. optString
                    // returns an empty string instead of throwing when an index is past the end.
                    for (int i = 0; i < 6; i++) {
                        hotCityNames.add(names.optString(i));
                    }
                    hotCities.clear();
                    // Each name is matched against provinces in order and the first hit wins.
                    // Names with no match are dropped, so hotCities can hold fewer than six
                    // entries.
                    for (String name : hotCityNames) {
                        for (CityGroup prov : provinces) {
                            City city = prov.findCity(name);
                            if (city != null) {
                                hotCities.add(city);
                                break;
                            }
                        }
                    }
                    updateHeader(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, Object data) {
                new ToastHelper(ContextHolder.getContext(), "Http Error: code " + code).show();
            }
        });
    }

    private void setupSearch() {
        searchCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The search list has no header, so the position indexes filteredCities directly.
                City city = filteredCities.get(position);
                addCity(city.getName(locale), city.getId());
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so the search is live; the key is trimmed and lowercased
                // before matching.
                String key = searchEdit.getText().toString().trim().toLowerCase();
                filterCities(key);
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(searchEdit.getWindowToken());
                    String key = searchEdit.getText().toString().trim().toLowerCase();
                    filterCities(key);
                    // Returning true consumes the IME search action after the keyboard is hidden
                    // and the same filter has run.
                    return true;
                }
                return false;
            }
        });
    }

    private void filterCities(String key) {
        filteredCities.clear();
        // An empty query restores the full list and letter strip and hides both search views.
        if (TextUtils.isEmpty(key)) {
            totalCityList.setVisibility(View.VISIBLE);
            letterList.setVisibility(View.VISIBLE);
            searchCityList.setVisibility(View.GONE);
            noSearchResultText.setVisibility(View.GONE);
        } else {
            totalCityList.setVisibility(View.GONE);
            letterList.setVisibility(View.GONE);
            for (int i = 0; i < provinces.size(); i++) {
                CityGroup province = provinces.get(i);
                // province.search decides what matches; results from all provinces are combined
                // into one list.
                filteredCities.addAll(province.search(key));
            }
            if (filteredCities.size() != 0) {
                // Sorted by City's natural ordering. A non-empty result shows the search list; an
                // empty one shows the no-result text instead.
                Collections.sort(filteredCities);
                noSearchResultText.setVisibility(View.GONE);
                searchCityList.setVisibility(View.VISIBLE);
            } else {
                noSearchResultText.setVisibility(View.VISIBLE);
                searchCityList.setVisibility(View.GONE);
            }
        }
        // A fresh adapter is bound after each query, so the list always reflects the current
        // filteredCities.
        citySearchAdapter = new CitySearchAdapter(this, filteredCities);
        searchCityList.setAdapter(citySearchAdapter);
    }


    public void loadCityData() {
        // provinces is cleared, so a repeated call rebuilds it instead of appending duplicates.
        provinces.clear();
        // The full loaded list is kept in filteredCities and serves below as the pool that
        // sub-cities are drawn from.
        filteredCities = CityDataLoader.loadCities(AddCityActivity.this);
        for (City p : filteredCities) {
            cityGroups.add(new CityGroup(p));
            // Only level-1 cities become provinces; every loaded city is also wrapped into
            // cityGroups.
            if (p.level == 1) {
                provinces.add(new CityGroup(p));
            }
        }
        // letterIndex and the adapter's key labels both assume that provinces sharing an index key
        // are adjacent after this sort.
        Collections.sort(provinces);
        letterIndex = new HashMap<>();
        String prekey = null;
        for (int i = 0; i < provinces.size(); i++) {
            String key = provinces.get(i).getIndexKey();
            ArrayList<City> tmpList = new ArrayList<>();
            // A province's sub-cities are every loaded city whose parentId equals its id, found by
            // a full scan for each province.
            for (int j = 0; j < filteredCities.size(); j++) {
                if (filteredCities.get(j).parentId.equals(provinces.get(i).id))
                    tmpList.add(filteredCities.get(j));
            }
            City[] subCities = new City[tmpList.size()];
            for (int j = 0; j < tmpList.size(); j++) {
                subCities[j] = tmpList.get(j);
            }
            provinces.get(i).setSubCities(subCities);
            // list positions are shifted by one because of the header view
            if (!TextUtils.equals(key, prekey)) {
                // Only the first province of each key is recorded. For keys A, A, B: A maps to 0
                // (the header, so the list shows from the top) and B maps to 2 + 1 = 3.
                letterIndex.put(key, i == 0 ? 0 : i + 1);
                prekey = key;
            }
        }
    }

    private void updateHeader(boolean forced) {
        if (noLocalWeather) {
            // In this mode the slot shows a location icon, plus either the resolved city's name or
            // the locate prompt.
            headLocIcon.setVisibility(View.VISIBLE);
            if (headLocText.getTag() instanceof City) {
                headLocText.setText(((City) headLocText.getTag()).getName(locale));
            } else {
                headLocText.setText(R.string.locate_city);
            }
        } else {
            headLocIcon.setVisibility(View.GONE);
        }
        // offset 1 skips hotCities[0], which goes to the header slot. With six hot cities that
        // gives min(5, 5) = 5 views showing entries 1 to 5; with three, only two views are filled.
        int offset = noLocalWeather ? 0 : 1;
        // If hotCities is empty and offset is 1, the bound is -1 and the loop does not run.
        for (int i = 0; i < Math.min(hotCityViews.length, hotCities.size() - offset); i++) {
            hotCityViews[i].setText(hotCities.get(i + offset).getName(locale));
            hotCityViews[i].setTag(hotCities.get(i + offset));
        }
        if (!noLocalWeather) {
            // The header slot shows the first hot city only when at least one hot name resolved;
            // otherwise it keeps its previous text and tag.
            if (hotCities.size() > 0) {
                headLocText.setText(hotCities.get(0).getName(locale));
                headLocText.setTag(hotCities.get(0));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Records whether the user is dragging or flinging; the letter listener resets the flag to
        // false.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                break;
        }
    }


    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ItemPosition itemPos;
        // getChildAt(0) is the top visible row; it is null while the list has no children.
        View topChild = absListView.getChildAt(0);
        if (topChild != null) {
            itemPos = itemPositions.get(firstVisibleItem);
            if (itemPos == null) {
                itemPos = new ItemPosition();
            }
            itemPos.height = topChild.getHeight();
            itemPos.top = topChild.getTop();
            // SparseArray.append acts like put when the key is not above the largest key, so each
            // position keeps a single entry.
            itemPositions.append(firstVisibleItem, itemPos);
        }

        if (overlayShown) {
            // firstVisibleItem counts the header, so 1 is subtracted and clamped at 0. First
            // visible 5 shows provinces[4]'s key; the header shows provinces[0]'s key.
            String key = provinces.get(Math.max(firstVisibleItem - 1, 0)).getIndexKey();
            overlayText.setText(key);
            overlayText.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideOverlayTask);
            // Reposting the shared task after removing it debounces the hide: the overlay
            // disappears 700 ms after the last scroll event.
            handler.postDelayed(hideOverlayTask, 700);
        }
    }

    /**
     * Height and top offset of a list row, as cached by onScroll.
     */
    class ItemPosition {
        int height = 0;
        int top = 0;
    }

    private void showOverlay() {
        overlayShown = true;
        // Inflated with no parent because the view is attached straight to the WindowManager, not
        // to the activity layout.
        overlayText = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
        overlayText.setVisibility(View.INVISIBLE);
        // Not focusable and not touchable, so the overlay never takes input and touches reach the
        // list beneath; the translucent format lets it blend over the list.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlayText, lp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The overlay was attached through WindowManager rather than the layout, so it has to be
        // detached from the window here.
        windowManager.removeView(overlayText);
        windowManager.removeViewImmediate(overlayText);
    }


    class LetterChangedListener implements LetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String key) {
            // Jumping by letter is not a user scroll, so the flag is cleared.
            scrolling = false;
            // Letters with no province under that key are ignored.
            if ((letterIndex.get(key) != null)) {
                int index = letterIndex.get(key);
                // The index already includes the header offset, so it is passed to setSelection
                // unchanged.
                totalCityList.setSelection(index);
                overlayText.setText(key);
                overlayText.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideOverlayTask);
                handler.postDelayed(hideOverlayTask, 700);
            }
        }
    }

    class OverlayHideTask implements Runnable {

        @Override
        public void run() {
            overlayText.setVisibility(View.GONE);
        }
    }

    private void addCity(String name, String id) {
        // Posts the city id with the current user's id; only success closes the screen, and a
        // failure leaves the user on this screen with a toast.
        apiClient.addCity(id, user.getUserId(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // Receivers listening for the "AddCity" action are notified before the activity
                // finishes.
                sendCityAddedBroadcast("AddCity");
                finish();
            }

            @Override
            public void onFailure(int code, Object data) {
                new ToastHelper(ContextHolder.getContext(), "Http Error: code " + code).show();
            }
        });
    }

    public void hideKeyboard(IBinder token) {
        // A null token means the field has no window, so there is no keyboard to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void requestLocation() {
        if (LocationHelper.hasPermission(this)) {
            locateCity();
        } else {
            // Asks for both coarse and fine location with code 100; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // The answer is recorded whether or not it grants access, so onCreate will not ask
            // again.
            PhoneManager.getInstance(this).userAnsweredLocation();
            // Only the first result is checked, which is coarse location in both requests.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locateCity();
            } else {
                // On denial the header is redrawn; with no tagged city in local mode it shows the
                // locate prompt.
                updateHeader(false);
            }
        }
    }

    private void locateCity() {
        // The lookup runs only when the header slot is a location button; otherwise the slot shows
        // the first hot city and nothing is located.
        if (noLocalWeather) {
            LocationHelper.requestLocation(this, new LocationHelper.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    if (location != null) {
                        apiClient.locateCity(location, new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject object) {
                                JSONObject data = object.optJSONObject("data");
                                // The server's city_id is matched against each province through
                                // findCity, and the first hit is tagged on the header slot.
                                String cityId = data != null ? data.optString("city_id") : "";
                                for (CityGroup prov : provinces) {
                                    City city = prov.findCity(cityId);
                                    if (city != null) {
                                        headLocText.setText(city.getName(locale));
                                        headLocText.setTag(city);
                                        break;
                                    }
                                }
                                // updateHeader then redraws the slot from its tag, so a failed
                                // match keeps any earlier city or shows the prompt.
                                updateHeader(true);
                            }

                            @Override
                            public void onFailure(int code, Object data) {
                                new ToastHelper(AddCityActivity.this, getString(R.string.cannot_get_location)).show();
                                updateHeader(true);
                            }
                        });
                    } else {
                        new ToastHelper(AddCityActivity.this, getString(R.string.cannot_get_location)).show();
                        updateHeader(true);
                    }
                }
            });
        }
    }

    private void locateAndSetLocal() {
        LocationHelper.requestLocation(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                apiClient.locateLocalCity(location, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // On success local weather is turned on and the returned city id is stored
                        // before the screen finishes and the broadcast is sent.
                        PhoneManager.getInstance(AddCityActivity.this).setShowLocalWeather(true);
                        JSONObject data = object.optJSONObject("data");
                        if (data != null) {
                            String cityId = data.optString("city_id");
                            PhoneManager.getInstance(AddCityActivity.this).setCityId(cityId);
                        }
                        AddCityActivity.this.finish();
                        sendCityAddedBroadcast("AddCity");
                    }

                    @Override
                    public void onFailure(int code, Object data) {
                        new ToastHelper(AddCityActivity.this, getString(R.string.cannot_get_location)).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the AddCity2Activity request from onCityClicked; on RESULT_OK its city_name
        // and city_id extras name the city to add.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            addCity(data.getStringExtra("city_name"), data.getStringExtra("city_id"));
        }
    }

    private void onCityClicked(City city) {
        CityGroup prov = null;
        // Only a CityGroup carries sub-cities; a plain City, such as a hot-city entry, is added
        // directly.
        if (city instanceof CityGroup) prov = (CityGroup) city;
        if (prov != null && prov.getSubCities() != null && prov.getSubCities().length > 0) {
            Intent i = new Intent(this, AddCity2Activity.class);
            i.putExtra("city_name", prov.getName(locale));
            i.putExtra("city_id", prov.getId());
            // Both arrays are one longer than the sub-city list, with the province itself at index
            // 0. A province with two sub-cities yields three entries: the province, then sub-city
            // 1 and sub-city 2.
            String[] subCity = new String[prov.getSubCities().length + 1], subCityId = new String[prov.getSubCities().length + 1];
            subCity[0] = prov.getName(locale);
            subCityId[0] = prov.getId();
            for (int j = 0; j < prov.getSubCities().length; j++) {
                subCity[j + 1] = prov.getSubCities()[j].getName(locale);
                subCityId[j + 1] = prov.getSubCities()[j].getId();
            }
            i.putExtra("sub_city", subCity);
            i.putExtra("sub_city_id", subCityId);
            startActivityForResult(i, 100);
        } else {
            // A city without sub-cities skips the second screen and is posted straight away.
            addCity(city.getName(locale), city.getId());
        }
    }

    private void sendCityAddedBroadcast(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Backs the main list with provinces. The ListView wraps it to add the header, so positions
     * here are plain provinces indexes.
     */
    class CityListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        @Override
        public Object getItem(int position) {
            return getCity(position);
        }

        CityListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return provinces == null ? 0 : provinces.size();
        }

        public CityGroup getCity(int position) {
            return provinces.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityListHolder holder;
            // Rows are recycled; the holder stored in the tag saves repeated view lookups on
            // rebinds.
            if (convertView == null) {
                holder = new CityListHolder();
                convertView = inflater.inflate(R.layout.city_list_item_layout, null);
                holder.keyText = convertView.findViewById(R.id.city_key_tv);
                holder.cityName = convertView.findViewById(R.id.city_name_tv);
                ViewBinder.bind(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (CityListHolder) convertView.getTag();
            }
            City city = getCity(position);
            holder.keyText.setText(city.getIndexKey());
            holder.cityName.setText(city.getName(locale));
            // show the index key only on the first item of each group
            if (position == 0) {
                holder.keyText.setVisibility(View.VISIBLE);
            } else {
                // A key is shown only where it differs from the previous province's key. For keys
                // A, A, B, rows 0 and 2 show their keys.
                if (getCity(position - 1).getIndexKey().equals(city.getIndexKey())) {
                    holder.keyText.setVisibility(View.GONE);
                } else {
                    holder.keyText.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        class CityListHolder {
            TextView keyText;
            TextView cityName;
        }
    }

    /**
     * Keeps the list reference it was given, so it shows whatever that list holds when the view is
     * drawn.
     */
    class CitySearchAdapter extends BaseAdapter {
        private List<City> cities;
        private LayoutInflater inflater;

        CitySearchAdapter(Context context, List<City> cities) {
            this.cities = cities;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return cities == null ? 0 : cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CitySearchHolder holder;
            if (convertView == null) {
                holder = new CitySearchHolder();
                convertView = inflater.inflate(R.layout.city_list_item_layout, null);
                holder.keyText = convertView.findViewById(R.id.city_key_tv);
                holder.cityName = convertView.findViewById(R.id.city_name_tv);
                ViewBinder.bind(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (CitySearchHolder) convertView.getTag();
            }
            City city = cities.get(position);
            // Shares the main row layout, but search results never show an index key.
            holder.keyText.setVisibility(View.GONE);
            holder.cityName.setText(city.getName(locale));
            return convertView;
        }

        class CitySearchHolder {
            TextView keyText;
            TextView cityName;
        }
    }
}
