package org.lorridor.worddoctopdf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, ListenerGlobal,ListenerAsyncCallback, View.OnClickListener {

	/**
	 * While true, onClick and onOptionsItemSelected show a "working" toast, setSwitchOption
	 * ignores requests and all menu items are hidden; it is set through setAsyncRunningStatus and
	 * cleared in the idle branch of closeAndProceed.
	 */
	private static boolean asyncRunning;
	/**
	 * Set when an interstitial closes and on every pause; the next call to showExitDialog clears
	 * it and shows no dialog.
	 */
	private static boolean willResume;
	/**
	 * URL that last triggered an interstitial in setSwitchOption; it starts as "", so the first
	 * non-null URL always counts as new.
	 */
	private static String lastFUrl;
	/**
	 * Time in ms of the last shown interstitial; onCreate sets it, so the first interstitial from
	 * closeAndProceed comes at least adFrequencyTime after launch.
	 */
	private static long startAdTime;
	// minimum time between two interstitial ads
	private static final long adFrequencyTime = 300_000;
	/**
	 * Option of the fragment most recently put in place by switchFrag; the try-again button routes
	 * by it, and closeAndProceed checks it before showing an interstitial.
	 */
	private static int previousoptionselected;
	private boolean didSave = false;
	/**
	 * Stored name of the last downloaded file, read again in showFileShowBtn and onPostResume.
	 */
	private static String downloadfileurl;
	/**
	 * Option from the previous routing step; when setSwitchOption gets the same option again it
	 * clears the working flag instead of setting it.
	 */
	private static int lastMove;
	private ClassSavePrefs savedStuff;
	private ClassUiFuncs uifuncs;
	/**
	 * Counts taps made while globals.working is set; see onClick for how it releases the flag.
	 */
	private static int numberOfTaps;
	private Button lastfilebtn;
	private String internetIsTitle;
	private String internetIsDown;
	private String internetIsUp;
	/**
	 * Holds one entry per committed fragment (container, option, extras); its count, last tag and
	 * top state drive routing and menu visibility.
	 */
	private ClassFragHistoryHandler fragHandler;
	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	private FrameLayout containerbottom;
	private FrameLayout containertop;
	private Button selectfilebtn;
	private Menu optmenu;
	private WebView wv;
	/**
	 * String resource ids offered in the pop-up menu built by the wvmenu case of onClick; the
	 * chosen id comes back through returnWvMenuOption.
	 */
	private static ArrayList<Integer> wvmenuitems;
	private Space placeholder;
	/**
	 * URL waiting for the storage permission; gotDownloadPermissions and onPermissionsGranted read
	 * it back once the permission is granted.
	 */
	private String urltodownloadfrom;

	/**
	 * Requests an interstitial only when none is loading or loaded, so calls from onCreate and
	 * from onAdClosed never stack requests.
	 */
	private void loadInter() {
		if(mInterstitialAd!=null) {
			if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
				AdRequest ad = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(ad);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Static fields would otherwise keep values left by an earlier instance in the same
		// process.
		wvmenuitems =  new ArrayList<>();
		lastFUrl = "";
		startAdTime = System.currentTimeMillis();
		willResume = false;
		numberOfTaps = 0;
		savedStuff = new ClassSavePrefs(this);
		uifuncs=new ClassUiFuncs(MainActivity.this);
		fragHandler = new ClassFragHistoryHandler(getSupportFragmentManager());
		internetIsTitle=getString(R.string.internetdownTitletext);
		internetIsDown=getString(R.string.internetdowntext);
		internetIsUp=getString(R.string.internetuptoastext);
		// Starts with nothing shown: no option selected, no extras, and a pending permission
		// target of STATUS_CLOSE_SHOW_SELECT_MENU, which onPostResume replays unless it equals
		// STATUS_EMPTY_FRAG_CONTAINER.
		previousoptionselected = globals.STATUS_SELECT_MENU;
		globals.lastSelectedOption =globals.STATUS_EMPTY_FRAG_CONTAINER;
		globals.lastBundleExtraString =null;
		globals.lastBundleExtraOption =globals.STATUS_EMPTY_BUNDLE_EXTRAS;
		globals.lastSelectedOptionPerms = globals.STATUS_CLOSE_SHOW_SELECT_MENU;
		globals.lastBundleExtraOptionPerms = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
		// Seeds lastMove with the empty option, so the first request for any other option sets the
		// working flag in setSwitchOption.
		lastMove =globals.lastSelectedOption;

		selectfilebtn= findViewById(R.id.selectbutton);
		selectfilebtn.setOnClickListener(MainActivity.this);
		lastfilebtn = findViewById(R.id.lastfilebtn);
		containerbottom=findViewById(R.id.containerbottom);
		containertop=findViewById(R.id.containertop);
		placeholder= findViewById(R.id.placeholder);
		// The banner is created in code rather than in the layout so that shiftAdView can move it
		// between containertop and containerbottom; a null position is used whenever no web view
		// option is shown.
		MobileAds.initialize(this, getString(R.string.appidam));
		mAdView = new AdView(MainActivity.this);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId(getString(R.string.appuidam));
		uifuncs.shiftAdView(mAdView,containertop,containerbottom,null);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.appuidinteram));
		// When an interstitial closes, willResume makes the next exit request show no dialog, and
		// the next ad is preloaded.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				//Load the next interstitial.
				willResume=true;
				loadInter();
			}
		});
		loadInter();
	}


	/**
	 * Builds the fragment for menuoption and commits it. fullcontainer is an int passed under
	 * wvchosenkey or browserchosenkey, and additionalstuff is a URL or file name. Nothing happens
	 * while finishing or when fragHandler already has that tag. An option with no matching class
	 * leaves thefragment null, so nothing is committed or recorded, but the ad view is still
	 * repositioned.
	 */
	private void switchFrag(int menuoption,int fullcontainer,String additionalstuff) {
		if(isFinishing()){return;}
		if(fragHandler.doesTagExist(menuoption)){return;}
		int thecontainer;
		// Web view and page option fragments go in the bottom container (fragmentcontent); every
		// other view goes in the top one.
		if(menuoption==globals.STATUS_DROPBOX_BROWSER||menuoption==globals.STATUS_CONVERTER_FRAG||menuoption==globals.STATUS_DO_PAGE_OPTIONS){
			thecontainer=R.id.fragmentcontent;
		}else{
			thecontainer=R.id.fragmenttopcontent;
		}

		Fragment thefragment = null;
		if(menuoption==globals.STATUS_DROPBOX_BROWSER||menuoption==globals.STATUS_CONVERTER_FRAG){
			thefragment = new fragment_bottom_wv();
		}else if(menuoption==globals.STATUS_DO_PAGE_OPTIONS){
			thefragment = new fragment_bottom_select_page_options();
		}else if(menuoption==globals.STATUS_INTERNET_IS_UNAVAILABLE_FRAG||menuoption==globals.STATUS_DROP_BOX_BROWSER_LOAD_FAILURE||menuoption==globals.STATUS_CONVERTER_FRAG_LOAD_FAILURE){
			thefragment = new fragment_internet_unavailable();
		}else if(menuoption==globals.STATUS_SELECT_MENU){
			//first screen to choose file
			thefragment = new fragment_select_file();
		}else if(menuoption==globals.STATUS_CUSTOM_BROWSER||menuoption==globals.STATUS_ANDROID_BROWSER){
			thefragment = new fragment_get_file();
		}else if(menuoption==globals.STATUS_UPLOAD_FILE){
			thefragment = new fragment_upload();
		}else if(menuoption==globals.STATUS_DO_DOWNLOAD){
			thefragment = new fragment_download();
		}else if(menuoption==globals.STATUS_DOWNLOAD_COMPLETE){
			thefragment = new fragment_download_complete();
		}

		// Only the two web view options move the banner to "top"; all others restore the default
		// position.
		if(menuoption==globals.STATUS_DROPBOX_BROWSER||menuoption==globals.STATUS_CONVERTER_FRAG){
			uifuncs.shiftAdView(mAdView,containertop,containerbottom,"top");
		}else{
			uifuncs.shiftAdView(mAdView,containertop,containerbottom,null);
		}

		// the option number is used as the fragment tag
		String arguments = "";
		if (thefragment != null) {
			arguments = String.valueOf(menuoption);
		}

		if(thefragment!=null){
			if(fullcontainer>0||additionalstuff!=null){
				//send option selected
				String savedoptionname=null;
				if(menuoption==globals.STATUS_DROPBOX_BROWSER||menuoption==globals.STATUS_CONVERTER_FRAG) {
					//used for webviews
					savedoptionname = this.getString(R.string.wvchosenkey);
				}else{
					//used for custom and android browsers
					savedoptionname = this.getString(R.string.browserchosenkey);
				}
				Bundle options = new Bundle();
				options.putInt(savedoptionname, fullcontainer);

				if(menuoption==globals.STATUS_CONVERTER_FRAG) {
					//save url for save file upload
					if(additionalstuff!=null&&!additionalstuff.isEmpty()&&isURLValid(additionalstuff)) {
						options.putString(this.getString(R.string.savefileafteruploadurl), additionalstuff);
					}
				}
				if(menuoption==globals.STATUS_DO_DOWNLOAD){
					//save url for download file
					if(additionalstuff!=null&&!additionalstuff.isEmpty()&&isURLValid(additionalstuff)) {
						options.putString(this.getString(R.string.downloadfilefromurl), additionalstuff);
					}
				}
				if(menuoption==globals.STATUS_DOWNLOAD_COMPLETE){
					//save name for downloaded file
					if(additionalstuff!=null&&!additionalstuff.isEmpty()) {
						options.putString(this.getString(R.string.savenamelastdownloadedfile), additionalstuff);
					}
				}
				// Each string key is added only for its own option, so for example a download URL
				// passed with STATUS_CONVERTER_FRAG is never stored.
				thefragment.setArguments(options);
			}
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Only top-container views are animated, and the offline and load-failure views never
			// are; the download-complete view slides in from the top, while the others slide up
			// and all slide down on exit.
			if(thecontainer==R.id.fragmenttopcontent){
				if(menuoption!=globals.STATUS_INTERNET_IS_UNAVAILABLE_FRAG&&menuoption!=globals.STATUS_DROP_BOX_BROWSER_LOAD_FAILURE&&menuoption!=globals.STATUS_CONVERTER_FRAG_LOAD_FAILURE){
					int inswipe =R.anim.slideup;
					if(menuoption==globals.STATUS_DOWNLOAD_COMPLETE){
						inswipe = R.anim.slidetopdown;
					}
					ft.setCustomAnimations(inswipe, R.anim.slidedown,inswipe, R.anim.slidedown);
				}
			}
			//tags are needed so the system back button can find the fragment again
			ft.replace(thecontainer, thefragment,arguments);
			// The same option, container, int and string are recorded in fragHandler, whose count
			// and last tag are later read by doOptionMenuCheck and onFragDetached.
			previousoptionselected=menuoption;
			fragHandler.addFragsArr(thecontainer,previousoptionselected,fullcontainer,additionalstuff);
			// The activity can start finishing between building the transaction and committing it,
			// so it is checked again here.
			if(isFinishing()){return;}
			ft.commit();
		}
	}
	/**
	 * The last-file button is shown and clickable only when startup is true, a stored file name
	 * exists, and validateDownloadedFile returns non-null; in any other case, including startup
	 * false, it is hidden and its listener removed so taps do nothing.
	 */
	public void showFileShowBtn(boolean startup){
		boolean successfiledownload = false;
		if(startup){
			ClassFileUtilsFuncs fileutilsf= new ClassFileUtilsFuncs(MainActivity.this);
			downloadfileurl=savedStuff.getCookie(getString(R.string.savenamelastdownloadedfile));
			if(downloadfileurl!=null&&!downloadfileurl.isEmpty()){
				//check if can open the file.
				if(fileutilsf.validateDownloadedFile(downloadfileurl)!=null){
					successfiledownload=true;
				}
			}
		}
		if(successfiledownload){
			uifuncs.buttonAnim("show",lastfilebtn);
			lastfilebtn.setOnClickListener(MainActivity.this);
		}else{
			uifuncs.buttonAnim("hide",lastfilebtn);
			lastfilebtn.setOnClickListener(null);
		}
	}
	/**
	 * Removing the listener, rather than disabling the view, makes taps inert while the "trans"
	 * animation dims the button.
	 */
	private void disableEnableSelectBtn(boolean enable){
		if(enable){
			selectfilebtn.setOnClickListener(MainActivity.this);
			uifuncs.buttonAnim("full",selectfilebtn);
		}else{
			selectfilebtn.setOnClickListener(null);
			uifuncs.buttonAnim("trans",selectfilebtn);
		}
	}

	//updates the select button and the options menu items for the current fragment state
	private void doOptionMenuCheck(){
		// The select button is usable only when no fragment is recorded; with none recorded, the
		// last-file button is checked again as well.
		int lasttagused= fragHandler.getLastTag();
		int numberfreags =  fragHandler.CountFragsArr();
		boolean istopfrag=fragHandler.isTopFull();
		if(numberfreags==0){
			//no frags so enable all upload selection
			disableEnableSelectBtn(true);
			showFileShowBtn(true);
		}else{
			disableEnableSelectBtn(false);
		}
		// The menu part waits until onCreateOptionsMenu has stored optmenu.
		if(optmenu==null){return;}
		MenuItem newfile = optmenu.findItem(R.id.menunewfile);
		MenuItem lastfile = optmenu.findItem(R.id.menulastfile);
		MenuItem menurealback = optmenu.findItem(R.id.menuback);
		MenuItem menuwvreload = optmenu.findItem(R.id.menureloadpage);
		// While either busy flag is set, all four items are hidden.
		if(!globals.working&&!asyncRunning) {
			// The reload item is shown only for a bottom fragment with a registered WebView and
			// hidden only when there is no WebView; for example, a top fragment with a WebView
			// still set leaves it as it was.
			if (numberfreags > 0 && !istopfrag) {
				if (wv != null) {
					menuwvreload.setVisible(true);
				}
			} else {
				if(wv==null){
					menuwvreload.setVisible(false);
				}
			}
			// The last-file item follows the button's visibility, except on the download-complete
			// view itself.
			if (lastfilebtn.getVisibility() == View.VISIBLE) {
				if (lasttagused != globals.STATUS_DOWNLOAD_COMPLETE) {
					//cant open last file if current file view is last file
					lastfile.setVisible(true);
				} else {
					lastfile.setVisible(false);
				}
			} else {
				lastfile.setVisible(false);
			}
			// New file is offered unless a top fragment is showing, and the download-complete view
			// is an exception to that.
			if (!istopfrag || lasttagused == globals.STATUS_DOWNLOAD_COMPLETE) {
				newfile.setVisible(true);
			} else {
				newfile.setVisible(false);
			}


			// With a top fragment the back item reads "close"; with only a bottom fragment it
			// reads "back"; with none it is hidden.
			if (numberfreags > 0) {
				if (istopfrag) {
					menurealback.setTitle(R.string.menuclose);
				} else {
					menurealback.setTitle(R.string.menuback);
				}
				menurealback.setVisible(true);
			} else {
				menurealback.setVisible(false);
			}
		}else{
			newfile.setVisible(false);
			menurealback.setVisible(false);
			lastfile.setVisible(false);
			menuwvreload.setVisible(false);
		}
	}
	/**
	 * A new non-null WebView means the page view is ready, so working is cleared; null sets
	 * working; passing the current WebView again changes nothing.
	 */
	@Override
	public void setWv(WebView wv) {
		if(wv!=null&&this.wv!=wv){
			this.wv=wv;
			globals.setWorking(false);
			doOptionMenuCheck();
		}else if(wv==null){
			this.wv=null;
			globals.setWorking(true);
			doOptionMenuCheck();
		}
	}
	/**
	 * Fragments tagged with the two web view options leave the working flag set, which is cleared
	 * later by setWv when their WebView arrives.
	 */
	@Override
	public void onFragCreate(Fragment fragment){
		if(fragment!=null){
			String tag = fragment.getTag();
			if(tag!=null&&(!tag.equals(String.valueOf(globals.STATUS_DROPBOX_BROWSER)))&&(!tag.equals(String.valueOf(globals.STATUS_CONVERTER_FRAG)))){
				globals.setWorking(false);
			}
			doOptionMenuCheck();
		}
	}
	/**
	 * Runs after a fragment leaves: it drops one history entry and then turns the pending result
	 * code in globals.lastSelectedOption into the next screen to open.
	 */
	@Override
	public void onFragDetached(Fragment thefragment){
		//remove this fragment from list
		if(thefragment==null){
			return;
		}
		int sizetest = fragHandler.CountFragsArr();
		fragHandler.removeFragsArr();
		int sizetest2 = fragHandler.CountFragsArr();
		// The ad is reset only when this removal emptied the history; if the history was already
		// empty, both counts are equal.
		if(sizetest2==0&&sizetest2!=sizetest){
			uifuncs.shiftAdView(mAdView,containertop,containerbottom,null);
		}
		// Maps result codes to screens. Example: STATUS_UPLOAD_FILE_SUCCESS becomes
		// STATUS_CONVERTER_FRAG with the URL from globals or from the saved upload key; if no URL
		// passes the scheme and host checks, it falls back to page options and shows an error.
		switch (globals.lastSelectedOption){
			case globals.STATUS_CLOSE_SHOW_SELECT_MENU:
				globals.lastSelectedOption=globals.STATUS_SELECT_MENU;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString =null;
				break;
			case globals.STATUS_GOT_FILE_DO_PAGE_OPTIONS:
				globals.lastSelectedOption=globals.STATUS_DO_PAGE_OPTIONS;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString =null;
				break;
			case globals.STATUS_UPLOAD_FILE_SUCCESS:
				globals.lastSelectedOption=globals.STATUS_CONVERTER_FRAG;
				globals.lastBundleExtraOption=globals.STATUS_CONVERTER_FRAG;
				if(globals.lastBundleExtraString==null){
					globals.lastBundleExtraString=readSavedUrl(getString(R.string.savefileafteruploadurl));
				}
				if(globals.lastBundleExtraString==null||globals.lastBundleExtraString.isEmpty()||!validateUrl(globals.lastBundleExtraString)||!validateDomain(globals.lastBundleExtraString)){
					globals.lastSelectedOption=globals.STATUS_DO_PAGE_OPTIONS;
					globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
					globals.lastBundleExtraString =null;
					uifuncs.showErrorWin(getString(R.string.erroruploadingtitle),getString(R.string.errorgeneral));
				}
				break;
			// The download URL comes from globals or from storage; if it is invalid, the flow
			// returns to the converter when a saved upload URL passes readSavedUrl, and otherwise
			// to the empty state, showing the error in both cases.
			case globals.STATUS_DOWNLOAD_FILE:
				globals.lastSelectedOption=globals.STATUS_DO_DOWNLOAD;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				if(globals.lastBundleExtraString==null){
					globals.lastBundleExtraString = readSavedUrl(getString(R.string.downloadfilefromurl));
				}
				if(globals.lastBundleExtraString==null||globals.lastBundleExtraString.isEmpty()||!validateUrl(globals.lastBundleExtraString)) {
					globals.lastBundleExtraString = readSavedUrl(getString(R.string.savefileafteruploadurl));
					if(globals.lastBundleExtraString!=null){
						//return to last uploaded
						globals.lastSelectedOption=globals.STATUS_CONVERTER_FRAG;
						globals.lastBundleExtraOption=globals.STATUS_CONVERTER_FRAG;
					}else{
						//return to select file
						globals.lastSelectedOption=globals.STATUS_EMPTY_FRAG_CONTAINER;
						globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
					}
					uifuncs.showErrorWin(getString(R.string.downloadtext), getString(R.string.errordownload15));
				}
				break;
			// Requests a return to the converter for later; the file name is read with readString
			// because it is not a URL, and if it is missing the same fallback as for downloads
			// applies.
			case globals.STATUS_DOWNLOAD_COMPLETE_SUCCESS:
				globals.lastSelectedOption=globals.STATUS_DOWNLOAD_COMPLETE;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.returntolast =globals.STATUS_CONVERTER_FRAG;
				//get name of saved file
				if(globals.lastBundleExtraString==null){
					globals.lastBundleExtraString=readString(getString(R.string.savenamelastdownloadedfile));
				}
				if(globals.lastBundleExtraString==null){
					globals.lastBundleExtraString = readString(getString(R.string.savefileafteruploadurl));
					if(globals.lastBundleExtraString!=null){
						//return to last uploaded
						globals.lastSelectedOption=globals.STATUS_CONVERTER_FRAG;
						globals.lastBundleExtraOption=globals.STATUS_CONVERTER_FRAG;
					}else{
						//return to select file
						globals.lastSelectedOption=globals.STATUS_EMPTY_FRAG_CONTAINER;
						globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
					}
					uifuncs.showErrorWin(getString(R.string.downloadtext), getString(R.string.errordownload16));
				}
				break;
		}
		// Applies a pending return once. Example: after STATUS_DOWNLOAD_COMPLETE_SUCCESS,
		// returntolast is STATUS_CONVERTER_FRAG; when a later detach arrives with
		// STATUS_GO_BACK_ONE, the next screen becomes the converter if its saved URL has a scheme,
		// and otherwise the empty state.
		if(globals.lastSelectedOption!=globals.STATUS_DOWNLOAD_COMPLETE&&globals.returntolast!=globals.STATUS_EMPTY_FRAG_CONTAINER){
			if(globals.returntolast==globals.STATUS_CONVERTER_FRAG){
				globals.lastBundleExtraString =readString(getString(R.string.savefileafteruploadurl));
				if(globals.lastBundleExtraString!=null&&!globals.lastBundleExtraString.isEmpty()&&validateUrl(globals.lastBundleExtraString)){
					globals.lastSelectedOption=globals.STATUS_CONVERTER_FRAG;
					globals.lastBundleExtraOption=globals.STATUS_CONVERTER_FRAG;
				}
				else{
					globals.lastSelectedOption=globals.STATUS_EMPTY_FRAG_CONTAINER;
					globals.lastBundleExtraOption=globals.STATUS_EMPTY_FRAG_CONTAINER;
					globals.lastBundleExtraString=null;
				}
			}

			// Cleared here so that a return to the converter is applied only once.
			globals.returntolast =globals.STATUS_EMPTY_FRAG_CONTAINER;
		}
		// Going back with fragments still recorded rebuilds the previous one; if reloadLastFrag
		// fails, the flow routes to the empty state, and every other case continues in
		// closeAndProceed.
		if(globals.lastSelectedOption==globals.STATUS_GO_BACK_ONE&&(!(sizetest2==0))){
			if(!fragHandler.reloadLastFrag()){
				globals.lastSelectedOption=globals.STATUS_EMPTY_FRAG_CONTAINER;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString =null;
				setSwitchOption(globals.lastSelectedOption,null);
			}
		}else{
			closeAndProceed();
		}
	}

	@Override
	public void setAsyncRunningStatus(boolean running){
		if(running){
			asyncRunning=true;
			doOptionMenuCheck();
		}else{
			asyncRunning=false;
			doOptionMenuCheck();
		}
	}

	@Override
	public void didSaveInWV() {
		didSave = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_menu, menu);
		// Kept so that doOptionMenuCheck can change item visibility later on.
		optmenu=menu;
		doOptionMenuCheck();
		return true;
	}

	/**
	 * Exit is always handled. Other items are blocked during async work, with a toast, or while
	 * working, silently, and then forwarded to the same handlers as the on-screen buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		int id = item.getItemId();
		if(id==R.id.menuexit) {
			showExitDialog();
			return true;
		}
		if(asyncRunning){
			uifuncs.showToastMsg(getString(R.string.workingtext),Toast.LENGTH_LONG);
			return true;
		}
		if(globals.working){return true;}

		switch(id){
			case R.id.menureloadpage:
				reloadWv();
				break;
			case R.id.menunewfile:
				onClick(selectfilebtn);
				break;
			case R.id.menuback:
				//act like pressed this
				onClick(placeholder);
				break;
			case R.id.menulastfile:
				onClick(lastfilebtn);
				break;
		}
		return true;
	}
	private void reloadWv(){
		if(globals.working){return;}
		if(wv!=null) {
			wv.reload();
		}
	}


	/**
	 * A pending willResume absorbs exactly one exit request and is cleared.
	 */
	private void showExitDialog() {
		if(willResume){willResume=false;return;}
		uifuncs.showExitWin(getString(R.string.dialogexittitle), getString(R.string.dialogexittext)+" "+getString(R.string.app_name)+"?");
	}

	@Override
	public void onPause(){
		if(mAdView != null){
			mAdView.pause();
		}
		// Marks that the activity is resuming later, so showExitDialog skips once after returning.
		willResume=true;
		super.onPause();
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	/**
	 * Refreshes the stored file name and clears a working flag left from before the pause, then
	 * replays the last selection with its extras to restore the screen, for example after a
	 * permission dialog; the replay is skipped when the pending permission target is
	 * STATUS_EMPTY_FRAG_CONTAINER.
	 */
	@Override
	protected void onPostResume(){
		super.onPostResume();
		downloadfileurl=savedStuff.getCookie(getString(R.string.savenamelastdownloadedfile));
		globals.setWorking(false);
		if(globals.lastSelectedOptionPerms!=globals.STATUS_EMPTY_FRAG_CONTAINER){
			setSwitchOption(globals.lastSelectedOption,globals.lastBundleExtraString);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied with the request code.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	/**
	 * Called once the storage permission is granted, and restarts the download from the URL kept
	 * in urltodownloadfrom.
	 */
	public void gotDownloadPermissions(){
		startDownload(urltodownloadfrom);
	}
	/**
	 * Uses STATUS_DOWNLOAD_FILE as the request code, which the permission callbacks use to tell
	 * download requests apart from browser picker requests.
	 */
	@Override
	public void startDownload(String url){
		//permission to store files on filesystem for downloading files
		urltodownloadfrom = url;
		//save instantly in case the activity is recreated while the permission dialog is shown
		saveString(getString(R.string.downloadfilefromurl),urltodownloadfrom);
		String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		globals.lastSelectedOption = globals.STATUS_DOWNLOAD_FILE;
		globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
		globals.lastBundleExtraString = urltodownloadfrom;
		if(EasyPermissions.hasPermissions(this, perms)){
			setSwitchOption(globals.lastSelectedOption, globals.lastBundleExtraString);
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_file_download), globals.lastSelectedOption, perms);
		}
	}
	/**
	 * Returns true only when a loaded ad was actually shown; callers restart the ad timer only in
	 * that case.
	 */
	private boolean showInter(){
if(mInterstitialAd!=null) {
	if (mInterstitialAd.isLoaded()) {
		mInterstitialAd.show();
		return true;
	}
}
		return false;
	}
	/**
	 * menuchoice is one of the string ids added in the wvmenu case of onClick; unknown ids are
	 * ignored.
	 */
	public void returnWvMenuOption(int menuchoice){
		switch(menuchoice){
			case(R.string.reloadtext):
				if(wv!=null) {
					reloadWv();
				}
				break;
			case(R.string.menuback):
				onBackPressed();
				break;
			case(R.string.selectfiletext):
				onClick(selectfilebtn);
				break;
			case(R.string.lastfiletext):
				onClick(lastfilebtn);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are blocked while async work runs (with a toast) or while the working flag is set.
		if(asyncRunning){
			uifuncs.showToastMsg(getString(R.string.workingtext),Toast.LENGTH_LONG);
			return;
		}else if(globals.working){
			//after repeated taps assume the work is stuck and release the lock
			if(numberOfTaps>=3){
				globals.setWorking(false);
				doOptionMenuCheck();
			}
			if(numberOfTaps>3){
				numberOfTaps=0;
			}
			numberOfTaps++;
			return;
		}
		int id= v.getId();
		switch (id) {
			case R.id.webviewtryagainbtn:
				internetTryAgainRouter(previousoptionselected);
				break;
			// Both close buttons go back one step, like the system back key, but without first
			// going back in the WebView history.
			case R.id.closebtn:
			case R.id.closedownloadbutton:
				globals.lastSelectedOption=globals.STATUS_GO_BACK_ONE;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString=null;
				setSwitchOption(globals.lastSelectedOption,null);
				break;
			case R.id.selectbutton:
				globals.lastSelectedOption=globals.STATUS_SELECT_MENU;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString=null;
				setSwitchOption(globals.lastSelectedOption,null);
				break;
			case R.id.placeholder:
				onBackPressed();
				break;
			case R.id.lastfilebtn:
				//handle downloading and opening last edited file here
				globals.lastSelectedOption=globals.STATUS_DOWNLOAD_COMPLETE;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString=null;
				setSwitchOption(globals.lastSelectedOption,null);
				break;
			// Both browsers need storage access; without it, the target is parked in the Perms
			// fields and passed as the request code, so onPermissionsGranted can open it.
			case R.id.custombrowserbtn:
			case R.id.androidbrowserbtn:
				String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				if(EasyPermissions.hasPermissions(this, perms)){
					globals.lastSelectedOption=(id==R.id.custombrowserbtn?globals.STATUS_CUSTOM_BROWSER:globals.STATUS_ANDROID_BROWSER);
					globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
					globals.lastBundleExtraString=null;
					setSwitchOption(globals.lastSelectedOption,null);
				} else {
					globals.lastSelectedOptionPerms=(id==R.id.custombrowserbtn?globals.STATUS_CUSTOM_BROWSER:globals.STATUS_ANDROID_BROWSER);
					globals.lastBundleExtraOptionPerms=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
					EasyPermissions.requestPermissions(this, getString(R.string.rationale_file_picker), globals.lastSelectedOptionPerms, perms);
				}
				break;
			case R.id.dropboxbrowserbtn:
				globals.lastSelectedOption=globals.STATUS_DROPBOX_BROWSER;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString=null;
				setSwitchOption(globals.lastSelectedOption,null);
				break;
			case R.id.uploadbutton:
				globals.lastSelectedOption=globals.STATUS_UPLOAD_FILE;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString=null;
				setSwitchOption(globals.lastSelectedOption,null);
				break;
			// The list is rebuilt on every tap so it reflects the current WebView and last-file
			// button; back is always offered.
			case R.id.wvmenu:
				wvmenuitems=new ArrayList<>();
				if(globals.working||asyncRunning){
					uifuncs.showErrorWin(getString(R.string.othermenuname),getString(R.string.workingtext));
					return;
				}
				if(wv!=null){
					wvmenuitems.add(R.string.reloadtext);
				}
				wvmenuitems.add(R.string.selectfiletext);
				if(lastfilebtn.getVisibility()==View.VISIBLE){
					wvmenuitems.add(R.string.lastfiletext);
				}
				wvmenuitems.add(R.string.menuback);

				if(wvmenuitems.size()>0) {
					uifuncs.createWvMenu(getString(R.string.othermenuname),wvmenuitems);
				}
				break;


		}
	}



	/**
	 * Deletes the saved upload URL, the STATUS_DROPBOX_BROWSER last URL and the previous-fragment
	 * key, and clears the permission target, so none of them carry over; the download URL and last
	 * file name stay stored.
	 */
	@Override
	public void onDestroy(){
		if(mAdView != null){
			mAdView.destroy();
		}
		globals.lastSelectedOptionPerms = globals.STATUS_EMPTY_FRAG_CONTAINER;
		globals.lastBundleExtraOptionPerms = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
		deleteSave(getString(R.string.savefileafteruploadurl));
		deleteSave(getString(R.string.dropboxsavelasturl));
		deleteSave(getString(R.string.savepreviousfrag));
		super.onDestroy();
	}

	/**
	 * Blocked while working; a WebView that can go back consumes the press before any fragment is
	 * closed.
	 */
	@Override
	public void onBackPressed(){
		if(globals.working){
			return;
		}
		//go back in the webview history first
		if(wv!=null){
			if(wv.canGoBack()){
				wv.goBack();
				return;
			}
		}
		globals.lastSelectedOption=globals.STATUS_GO_BACK_ONE;
		globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
		globals.lastBundleExtraString=null;
		setSwitchOption(globals.lastSelectedOption,null);
	}
	public void internetUnaval(){
		uifuncs.showInternetDownWin(internetIsTitle,internetIsDown);
	}
	/**
	 * Opens the system settings screen so the user can turn a connection on.
	 */
	public void internetSet(){
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}

	@Override
	public void reloadFrag(){
		fragHandler.reloadLastFrag();
	}
	/**
	 * Returns null unless url contains the text param followed by "="; for example, a query of
	 * "id=5" with param "id" gives "5". The text check can match a longer name such as "userid=",
	 * and in that case getQueryParameter still decides.
	 */
	@Override
	public String getURLParameter(String url,String param){
		String value = null;
		if(url!=null&&!url.isEmpty()&&param!=null&&!param.isEmpty()&&url.contains(param+"=")){
			Uri uri = Uri.parse(url);
			value = uri.getQueryParameter(param);
		}
		return value;
	}

	/**
	 * There are three outcomes: recorded fragments are all removed, and the next screen is handled
	 * after detaching; with none recorded and a real screen option, that screen is opened with the
	 * working flag set; with none recorded and a result or empty option, the state goes idle.
	 */
	private void closeAndProceed(){
		lastMove=globals.lastSelectedOption;
		//check if remove all frags
		if(fragHandler.CountFragsArr()>0){
			removeLastAll();
		}else if(fragHandler.CountFragsArr()==0&&(globals.lastSelectedOption!=globals.STATUS_GO_BACK_ONE&&globals.lastSelectedOption!=globals.STATUS_EMPTY_FRAG_CONTAINER&&globals.lastSelectedOption!=globals.STATUS_CLOSE_SHOW_SELECT_MENU&&globals.lastSelectedOption!=globals.STATUS_GOT_FILE_DO_PAGE_OPTIONS&&globals.lastSelectedOption!=globals.STATUS_UPLOAD_FILE_SUCCESS&&globals.lastSelectedOption!=globals.STATUS_DOWNLOAD_FILE)&&globals.lastSelectedOption!=globals.STATUS_DOWNLOAD_PAUSED&&globals.lastSelectedOption!=globals.STATUS_DOWNLOAD_FAILED&&globals.lastSelectedOption!=globals.STATUS_DOWNLOAD_COMPLETE_SUCCESS){
			globals.setWorking(true);
			switchFrag(globals.lastSelectedOption,globals.lastBundleExtraOption,globals.lastBundleExtraString);
		}else if(fragHandler.CountFragsArr()==0){
			globals.setWorking(false);
			asyncRunning=false;
			doOptionMenuCheck();
			// The interstitial appears only on closing the fragment_download_complete view (option
			// 9), and at most once every adFrequencyTime. Example: last ad at 0 ms, now 240000 ms
			// gives none. At 310000 ms it shows and the timer restarts, but only if an ad was
			// loaded.
			if(previousoptionselected==globals.STATUS_DOWNLOAD_COMPLETE&&((System.currentTimeMillis()-startAdTime)>adFrequencyTime)){
				if(showInter()){
					startAdTime = System.currentTimeMillis();
				}
			}
		}
	}
	private void removeLastAll(){
		//remove all frags
		fragHandler.remove_all_frags();
	}
	private void removeLast(){
		//remove one back
		fragHandler.go_back_one();
	}
	/**
	 * Reopens a web view from its saved URL. Example: for STATUS_CONVERTER_FRAG with a stored
	 * https upload URL, that screen is opened with the URL; a missing or schemeless URL leads to
	 * the empty state instead.
	 */
	private void reloadThisWv(int menuoption){
		String dropboxkey = getString(R.string.dropboxsavelasturl);
		String saveduplod = getString(R.string.savefileafteruploadurl);
		if(menuoption == globals.STATUS_CONVERTER_FRAG){
			globals.lastBundleExtraString = readString(saveduplod);
		}else{
			globals.lastBundleExtraString = readString(dropboxkey);
		}
		if(globals.lastBundleExtraString!=null&&!globals.lastBundleExtraString.isEmpty()&&validateUrl(globals.lastBundleExtraString)){
			globals.lastSelectedOption=menuoption;
			globals.lastBundleExtraOption=menuoption;
		}else{
			//force browse Options
			globals.lastSelectedOption=globals.STATUS_EMPTY_FRAG_CONTAINER;
			globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
		}
		setSwitchOption(globals.lastSelectedOption,globals.lastBundleExtraString);
	}
	/**
	 * Acts only when a connection is found, then shows the "internet up" toast; the two
	 * load-failure views reopen their web views, and any other view replays the last selection.
	 */
	private void internetTryAgainRouter(int gofrom){
		if(isInternetAvailable(true)) {
			switch (gofrom) {
				case globals.STATUS_DROP_BOX_BROWSER_LOAD_FAILURE:
					reloadThisWv(globals.STATUS_DROPBOX_BROWSER);
					break;
				case globals.STATUS_CONVERTER_FRAG_LOAD_FAILURE:
					reloadThisWv(globals.STATUS_CONVERTER_FRAG);
					break;
				default:
					setSwitchOption(globals.lastSelectedOption, globals.lastBundleExtraString);
					break;
			}
		}
	}
	@Override
	public void setSwitchOption(int theoptionselected,String url){
		// A fully empty state with no fragments goes straight to closeAndProceed, which lands in
		// its idle branch.
		if(fragHandler.CountFragsArr()==0&&globals.lastSelectedOption==globals.STATUS_EMPTY_FRAG_CONTAINER&&globals.lastBundleExtraOption==globals.STATUS_EMPTY_BUNDLE_EXTRAS&&globals.lastBundleExtraString==null){
			closeAndProceed();
			return;
		}else if(globals.lastSelectedOption==globals.STATUS_DOWNLOAD_COMPLETE_SUCCESS&&url!=null&&lastFUrl!=null&&!lastFUrl.equals(url)&&showInter()){
			lastFUrl=url;
			startAdTime = System.currentTimeMillis();
			globals.lastSelectedOption = theoptionselected;
			globals.lastBundleExtraString = url;
			return;
		}else if(asyncRunning){
			return;
		}else if(globals.working){
			return;
		}

		//without a connection show the offline view instead of the upload fragment
		if(theoptionselected==globals.STATUS_UPLOAD_FILE){
			if(!isInternetAvailable(false)){
				deleteSave(getString(R.string.errordescriptionsave));
				switchFrag(globals.STATUS_INTERNET_IS_UNAVAILABLE_FRAG, globals.STATUS_EMPTY_BUNDLE_EXTRAS,null);
				return;
			}
		}
		// Only a change of option sets the working flag; repeating the same option clears it, so a
		// repeated request is not blocked.
		if(lastMove!=theoptionselected){
			globals.setWorking(true);
		}else{
			globals.setWorking(false);
		}
		lastMove=globals.lastSelectedOption;
		switch(theoptionselected) {
			case globals.STATUS_GOT_FILE_DO_PAGE_OPTIONS:
			case globals.STATUS_UPLOAD_FILE_SUCCESS:
			case globals.STATUS_CLOSE_SHOW_SELECT_MENU:
			case globals.STATUS_DOWNLOAD_FILE:
			case globals.STATUS_DOWNLOAD_COMPLETE_SUCCESS:
				// Result codes only clear the fragments; onFragDetached later turns them into the
				// next screen.
				removeLastAll();
				return;
			case globals.STATUS_EMPTY_FRAG_CONTAINER:
				removeLastAll();
				break;
			case globals.STATUS_SELECT_MENU:
				globals.lastSelectedOption=theoptionselected;
				globals.lastBundleExtraString =url;
				break;
			case globals.STATUS_GO_BACK_ONE:
				if(fragHandler.CountFragsArr()==0){
					// Nothing is switched, so the busy flag is released before the exit dialog.
					globals.setWorking(false);
					showExitDialog();
				}else{
					removeLast();
				}
				return;
			case globals.STATUS_CUSTOM_BROWSER:
			case globals.STATUS_ANDROID_BROWSER:
			case globals.STATUS_CONVERTER_FRAG:
			case globals.STATUS_DROPBOX_BROWSER:
				globals.lastSelectedOption=theoptionselected;
				globals.lastBundleExtraOption=theoptionselected;
				break;
			case globals.STATUS_DOWNLOAD_COMPLETE:
				// When a top fragment is already shown, the download-complete view is not opened
				// on top of it.
				if(fragHandler.isTopFull()){
					globals.setWorking(false);
					return;
				}
				globals.lastSelectedOption=theoptionselected;
				globals.lastBundleExtraString =url;
				switchFrag(globals.lastSelectedOption,globals.lastBundleExtraOption,globals.lastBundleExtraString);
				return;
			case globals.STATUS_DO_DOWNLOAD:
				globals.lastSelectedOption=theoptionselected;
				globals.lastBundleExtraOption=theoptionselected;
				break;
			case globals.STATUS_DOWNLOAD_PAUSED:
				globals.lastSelectedOption=globals.STATUS_EMPTY_FRAG_CONTAINER;
				globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				globals.lastBundleExtraString =null;
				break;
			// Restores the screen saved under savepreviousfrag. Example: if it holds
			// STATUS_DROPBOX_BROWSER as digits and a URL with a scheme is stored under its key,
			// that web view reopens; otherwise the empty state is used.
			case globals.STATUS_DOWNLOAD_FAILED://reload last loaded frag before closing
				String savedfragstring = readString(getString(R.string.savepreviousfrag));
				int intsavedfrag;
				globals.lastSelectedOption = globals.STATUS_EMPTY_FRAG_CONTAINER;
				globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				String urlkey;
				if(savedfragstring!=null&&!savedfragstring.isEmpty()&&(globals.isStringNumeric(savedfragstring))){
					intsavedfrag=Integer.parseInt(savedfragstring);
					if(intsavedfrag==globals.STATUS_DROPBOX_BROWSER){
						urlkey=getString(R.string.dropboxsavelasturl);
					}else{
						urlkey=getString(R.string.savefileafteruploadurl);
					}
					savedfragstring = readString(urlkey);
					if(savedfragstring!=null&&!savedfragstring.isEmpty() && validateUrl(savedfragstring)){
						globals.lastBundleExtraString = savedfragstring;
					}else{
						globals.lastBundleExtraString = null;
					}
					if(globals.lastBundleExtraString!=null) {
						//go back to where they stopped
						globals.lastSelectedOption = intsavedfrag;
						globals.lastBundleExtraOption = intsavedfrag;
					}
				}
				break;
			default:
				globals.lastBundleExtraString =null;
				break;
		}
		closeAndProceed();
	}


	/**
	 * A missing connection always shows the "internet down" window; the "up" toast appears only
	 * when showupmsg is true.
	 */
	public boolean isInternetAvailable(boolean showupmsg){
		boolean doit;
		ClassInternetAvailability inttesterr = new ClassInternetAvailability(this);
		doit=inttesterr.haveNetworkConnection();
		if(!doit){
			internetUnaval();//show content of internet down
		}else{
			if(showupmsg){
				uifuncs.showToastMsg(internetIsUp,Toast.LENGTH_SHORT);
			}
		}
		return doit;
	}
	private boolean isURLValid(String url){
		if(url==null||url.isEmpty()){return false;}
		return url.toLowerCase().contains("http://")||url.toLowerCase().contains("https://");
	}
	/**
	 * Compares the URL's host with the host of basicurltotest, or with the string itself when that
	 * is not a parseable URL. Example: "sub.site.org" matches "site.org", "othersite.org" does not
	 * because of the required dot, and an unparseable url returns false.
	 */
	private boolean isDomainValid(String url,String basicurltotest){
		if(url==null||basicurltotest==null||url.isEmpty()||basicurltotest.isEmpty()){return false;}
		URL parsedurl = null;
		try {
			parsedurl = new URL(url);
		} catch (MalformedURLException e) {
			parsedurl =null;
		}
		String domain=null;
		if(parsedurl!=null) {
			domain = parsedurl.getHost();
		}
		if(domain==null||domain.trim().isEmpty()){return false;}
		String basichost = basicurltotest.trim();
		try {
			String parsedbasic = new URL(basichost).getHost();
			if(parsedbasic!=null&&!parsedbasic.trim().isEmpty()){
				basichost = parsedbasic;
			}
		} catch (MalformedURLException e) {
			//basic site is given as a plain host name
		}
		domain = domain.trim().toLowerCase();
		basichost = basichost.toLowerCase();
		// A leading dot in the base host is dropped, so ".site.org" behaves like "site.org".
		if(basichost.startsWith(".")){basichost = basichost.substring(1);}
		if(basichost.isEmpty()){return false;}
		return domain.equals(basichost)||domain.endsWith("."+basichost);
	}

	@Override
	public Long readLong(String key){return savedStuff.getCookieLong(getString(R.string.savedownloadid));}
	/**
	 * Returns a stored URL only when it passes both the scheme check and the host check against
	 * basic_site_url, and null otherwise.
	 */
	@Override
	public String readSavedUrl(String key){
		if(key!=null) {
			String test = savedStuff.getCookie(key);
			if(test == null||!isURLValid(test)||!isDomainValid(test,getString(R.string.basic_site_url))){return null;}
			return test;
		}
		return null;
	}
	@Override
	public void saveUrls(String key,String url){
		if(key!=null&&url!=null&&isURLValid(url)&&isDomainValid(url,getString(R.string.basic_site_url))) {
			savedStuff.setCookie(key, url);
		}
	}
	@Override
	public void deleteSave(String key){
		if(key!=null) {
			savedStuff.deleteCookie(key);
		}
	}
	@Override
	public void saveString(String key,String tosave){
		if(key!=null&&tosave!=null){savedStuff.setCookie(key,tosave);}
	}
	@Override
	public void saveLong(String key,Long tosave){
		if(key!=null){savedStuff.setCookieLong(key,tosave);}
	}
	@Override
	public String readString(String key){
		if(key!=null) {
			return savedStuff.getCookie(key);
		}
		return null;
	}
	@Override
	public boolean validateDomain(String urlt){
		return isDomainValid(urlt,getString(R.string.basic_site_url));
	}
	@Override
	public boolean validateUrl(String urlt){return isURLValid(urlt);}

	@Override
	public File getTmpDirPath(){return getFilesDir();}

	/**
	 * For picker requests, the parked target is moved into the main selection and the parked
	 * fields are reset; openBrowser then checks the permission again before routing. Download
	 * requests proceed only with a stored URL that has a scheme.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms){
		if(requestCode!=globals.STATUS_DOWNLOAD_FILE){
			globals.lastSelectedOption=globals.lastSelectedOptionPerms;
			globals.lastBundleExtraOption=globals.lastBundleExtraOptionPerms;
			globals.lastBundleExtraString=null;
			globals.lastSelectedOptionPerms = globals.STATUS_CLOSE_SHOW_SELECT_MENU;
			globals.lastBundleExtraOptionPerms = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
			openBrowser(globals.lastSelectedOption);
		}else{
			if((urltodownloadfrom!=null)&&!urltodownloadfrom.isEmpty()&&validateUrl(urltodownloadfrom)){
				globals.lastSelectedOptionPerms = globals.STATUS_CLOSE_SHOW_SELECT_MENU;
				globals.lastBundleExtraOptionPerms = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
				gotDownloadPermissions();
			}
		}
	}

	/**
	 * A denied picker request clears the parked target, so onPostResume does not replay it; a
	 * denied download routes to STATUS_DOWNLOAD_FAILED, which restores the previous screen.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms){
		if(requestCode!=globals.STATUS_DOWNLOAD_FILE){
			globals.lastSelectedOptionPerms = globals.STATUS_EMPTY_FRAG_CONTAINER;
			globals.lastBundleExtraOptionPerms =globals.STATUS_EMPTY_BUNDLE_EXTRAS;
			uifuncs.showErrorWin(getString(R.string.permission_title),getString(R.string.errorgettingfilepermissions2));
		}else{
			globals.lastSelectedOption=globals.STATUS_DOWNLOAD_FAILED;
			globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
			globals.lastBundleExtraString=null;
			globals.lastSelectedOptionPerms = globals.lastSelectedOption;
			globals.lastBundleExtraOptionPerms = globals.lastBundleExtraOption ;
			uifuncs.showErrorWin(getString(R.string.downloadingfiletext),getString(R.string.errorgettingfilepermissions));
			setSwitchOption(globals.lastSelectedOption,globals.lastBundleExtraString);
		}
	}
	/**
	 * Routes to the browser option when storage access is held; otherwise the option is parked and
	 * requested again, with the option as request code.
	 */
	private void openBrowser(int wopt){
		String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if(EasyPermissions.hasPermissions(this, perms)){
			globals.lastSelectedOption=wopt;
			globals.lastBundleExtraOption=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
			globals.lastBundleExtraString=null;
			setSwitchOption(globals.lastSelectedOption,null);
		}else {
			globals.lastSelectedOptionPerms=wopt;
			globals.lastBundleExtraOptionPerms=globals.STATUS_EMPTY_BUNDLE_EXTRAS;
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_file_picker), globals.lastSelectedOptionPerms, perms);
		}
	}

}
