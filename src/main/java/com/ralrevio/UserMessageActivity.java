/*
 * Shows the user's marquee announcements as a list with a detail pane, keeps a copy of them on the
 * device in an XML file, and offers category and menu galleries that hand control back to the
 * calling activity. onCreate starts a worker thread that reads the saved file, posts the user's
 * credentials to the server, merges the two lists by id and rewrites the file. It then posts
 * MSG_UPDATE_CREATE so UI_Handler builds the adapters on the main thread. Reading or deleting an
 * announcement only sets a flag on the merged local list, which is written back to the file and
 * turned into the scrolling text shared through Engine.g_strMarquee. mlt_xmlMarquee holds the same
 * objects as mlt_loccal_xmlMarquee, so a flag set through one list is seen through the other.
 */
package com.ralrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UserMessageActivity extends Activity {

	private ImageButton miBtnHome;
	private ImageButton miBtnSearch;
	private Gallery mGaly_Category;
	private Gallery mGaly_Menu;
	private ImageButton miBtnLeft_t;
	private ImageButton miBtnRight_t;
	private ImageButton miBtnLeft_b;
	private ImageButton miBtnRight_b;
	private ListView mListViewMsg;
    private Button mBtnDelete;
    private Button mBtnBack;
    private LinearLayout mlayoutMsgContent;
	private TextView mtxtvMsgContent;
    private TextView mTxtvMessage;
    
	/**
	 * Categories and menu labels are copied from Engine's static lists by the worker thread; the
	 * gallery adapters read them, so they must be set before MSG_UPDATE_CREATE is handled.
	 */
	private List<xmlCategory> mlt_xmlCategory;
	
	private String[] mstr_ary_menu;
	
	/**
	 * Visible announcements are the merged local entries not flagged deleted, as built by
	 * IntegrateXML; list positions, map_status keys and ipos_click all index into this list.
	 */
	private List<xmlMarquee> mlt_xmlMarquee;
	/**
	 * Every announcement known on this device, deleted ones included; this is the list that gets
	 * written to the file and that DeleteMarquee and ReadMarquee flag.
	 */
	private List<xmlMarquee> mlt_loccal_xmlMarquee;
	/**
	 * Result of the last server request; it is null after a failed request, and in that case the
	 * worker thread stops before merging.
	 */
	private List<xmlMarquee> mlt_web_xmlMarquee;

	private GalleryCategoryAdapter m_adapter_category;    
    private GalleryMenuAdapter m_adapter_menu;    
    private UserMessageAdapterList m_adapterlist_Msg;
	
	private Engine mEngine;	
	private String mstrMarquee = "";
	
	public ProgressDialog mProgsDlg = null;
	
	private String mstrServerPath = "";
	private String mstrXMLMarqueeFileName = "flow_subtit.xml";
	private String mstrXMLMarqueeFilePath = "";
	private String mstrXMLMarqueeFullFileName;
	
	private xmlUser m_xmlUserdata;

	/**
	 * True while the list is shown, false while one announcement's content is open; the Back and
	 * Delete buttons branch on it.
	 */
	private boolean bOnListpage = true;
	/**
	 * Position in mlt_xmlMarquee of the open announcement, reset to -1 after that announcement is
	 * deleted.
	 */
	private int ipos_click = -1;
	
	/**
	 * Gallery selections restored from the MenuPos and CatePos extras and applied when
	 * MSG_UPDATE_CREATE rebuilds the galleries.
	 */
	private int mipos_menu = 0;
    private int mipos_cate = 0;  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_msg_act);

		mEngine = Engine.getInstance();
		mstrServerPath = getResources().getString(R.string.str_server_url);
		
		// Views must be looked up before the listeners below are attached to them.
		SetObjict();
		
		// The server request in the worker thread reads credentials from this user record, so it
		// is assigned before the thread starts.
		m_xmlUserdata = mEngine.g_xmlUserdata;
		
		//取得傳入值		
	    Bundle bud = getIntent().getExtras();
	    if(bud != null)
	    {
	    	mipos_menu  = bud.getInt("MenuPos", 0);
	    	mipos_cate  = bud.getInt("CatePos", 0);	    	
	    }
		
	    File file_dir = this.getFilesDir();
	    // Joining the parent path and the directory's own name rebuilds the files directory path,
	    // so the marquee file sits directly inside it.
	    mstrXMLMarqueeFilePath = file_dir.getParent() + File.separator + file_dir.getName();
	    mstrXMLMarqueeFullFileName = mstrXMLMarqueeFilePath + "/" + mstrXMLMarqueeFileName;
		
		ShowProgressDlg(true,
				getResources().getString(R.string.str_progressdlg_title),
				getResources().getString(R.string.str_progressdlg_content));	
		
		// Network and file work run off the main thread; the UI is only touched later, through
		// UI_Handler.
		Thread mthread = new Thread() {
        	public void run () {		
        		try {

        			mlt_loccal_xmlMarquee = getLocalMarqueeXML(mstrXMLMarqueeFullFileName);
        	        mlt_web_xmlMarquee = getMarqueeXML(mstrServerPath + "flow_subtit.php", "000000");
        	        // When getMarqueeXML returns null it has already posted an error message, so
        	        // the thread just ends and the finally block closes the progress dialog.
        	        if(mlt_web_xmlMarquee == null)
        	        	return;
        	        
        	        // The merge must follow both reads and come before the write, since
        	        // IntegrateXML appends new server entries to the local list that is then
        	        // saved.
        	        mlt_xmlMarquee = IntegrateXML();
        	        
        	        WriteUserMarqueeXMLToFile(mstrXMLMarqueeFullFileName);

        	        mstrMarquee = UpdateMarqueeString(mlt_xmlMarquee);
        	        
        	        // Stored in a static field so that Engine holds the same marquee text this
        	        // screen shows.
        	        Engine.g_strMarquee = mstrMarquee;
                    
                    mlt_xmlCategory = Engine.g_lt_xmlCategory;
                    mstr_ary_menu = Engine.g_str_ary_menu;

                    Message message = new Message();
        			message.what = MSG_UPDATE_CREATE;
        			UI_Handler.sendMessage(message);
                    
                } catch (Exception e) {
                	e.printStackTrace();
                } finally {
                	ShowProgressDlg(false, "" , "");
                }
            }
        };
        mthread.start();

	    mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(bOnListpage){
					
						//刪除所有被選取的公告
				        HashMap<Integer, Boolean> map_status = m_adapterlist_Msg.map_status;
				        
				        int icount = mlt_xmlMarquee.size();
				        // Walks from the end so that removing an entry does not shift the
				        // positions of entries still to be checked, because map_status is keyed by
				        // those positions. With items 0 to 3 and rows 1 and 3 checked, 3 is
				        // removed first and item 1 is still at position 1.
				        for(int i=icount;i>0;i--){
				        	int ipos = i-1;
				        	// A null entry means the row was never checked or was unchecked, since
				        	// the adapter removes unchecked keys instead of storing false.
				        	if(map_status.get(ipos)!= null && map_status.get(ipos)){
				        		xmlMarquee item_xmlMsg = mlt_xmlMarquee.get(ipos);
                            	// DeleteMarquee only flags the matching local entries, so they
                            	// stay in the file marked deleted and the next merge keeps them
                            	// hidden, while the visible list drops them here.
                            	DeleteMarquee(item_xmlMsg.get_xml_id());
                            	mlt_xmlMarquee.remove(ipos);

				        	}	
				        }

				        WriteUserMarqueeXMLToFile(mstrXMLMarqueeFullFileName);

        	            mstrMarquee = UpdateMarqueeString(mlt_xmlMarquee);
        	        
        	            Engine.g_strMarquee = mstrMarquee;

        	            mTxtvMessage.setText(mstrMarquee);
        	            mTxtvMessage.invalidate();
				        
					}else{
						//刪除單一被選取的公告
						bOnListpage = true;

            	        // In the detail view, ipos_click names the open announcement, as set by
            	        // the list's item click.
            	        xmlMarquee item_xmlMsg = mlt_xmlMarquee.get(ipos_click);
            	        DeleteMarquee(item_xmlMsg.get_xml_id());

            	        WriteUserMarqueeXMLToFile(mstrXMLMarqueeFullFileName);

            	        mstrMarquee = UpdateMarqueeString(mlt_xmlMarquee);
            	        
            	        Engine.g_strMarquee = mstrMarquee;
            	        
            	        mlt_xmlMarquee.remove(ipos_click);
                    
            	        mTxtvMessage.setText(mstrMarquee);
            	        mTxtvMessage.invalidate();
            	        
            	        ipos_click = -1;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}	        	             

				// A fresh adapter starts with an empty map_status, which clears every checkbox
				// after a delete; the detail pane is hidden so that both branches end on the list.
				m_adapterlist_Msg = new UserMessageAdapterList(UserMessageActivity.this);
    			mListViewMsg.setAdapter(m_adapterlist_Msg);
    			mListViewMsg.invalidate();  
    			
    			mlayoutMsgContent.setVisibility(View.INVISIBLE);
		        mListViewMsg.setVisibility(View.VISIBLE);
			}  
	    });		
	    
	    mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the list, Back closes the activity; in the detail view it returns to the list
				// instead.
				if(bOnListpage){
					finish();
				}else{					
					//秀出List
					mlayoutMsgContent.setVisibility(View.INVISIBLE);
			        mListViewMsg.setVisibility(View.VISIBLE);
			        
			        bOnListpage = true;
					
	    			// Rebuilding the adapters redraws the row just opened with its read
	    			// background.
	    			Message message = new Message();
					message.what = MSG_UPDATE_CREATE;
					UI_Handler.sendMessage(message);
				}
			}  
	    });		
	    
		mListViewMsg.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The list position maps directly to mlt_xmlMarquee because UserMessageAdapterList
				// draws that list in order.
				xmlMarquee item_xmlMsg = mlt_xmlMarquee.get(position);
				
				//把公告資料先置放在外層物件，再秀出公告內文
				mtxtvMsgContent.setText(item_xmlMsg.get_xml_content());
				// LinkMovementMethod makes links in the content clickable and lets the text
				// scroll; scrollTo clears any scroll position left from a previously opened
				// announcement.
				mtxtvMsgContent.setMovementMethod(LinkMovementMethod.getInstance());
				mtxtvMsgContent.invalidate();
				mtxtvMsgContent.scrollTo(0, 0);
				
				mlayoutMsgContent.setVisibility(View.VISIBLE);
		        mListViewMsg.setVisibility(View.INVISIBLE);
		        
		        bOnListpage = false;
				
				ipos_click = position;
		        // Opening an announcement marks it read locally and saves the file at once, so the
		        // marquee drops its subject even if the activity closes right after.
		        ReadMarquee(item_xmlMsg.get_xml_id());
		        
		        WriteUserMarqueeXMLToFile(mstrXMLMarqueeFullFileName);
		        
        	    mstrMarquee = UpdateMarqueeString(mlt_xmlMarquee);
        	        
        	    Engine.g_strMarquee = mstrMarquee;

        	    mTxtvMessage.setText(mstrMarquee);
        	    mTxtvMessage.invalidate();

			}
		});		
		
		miBtnHome.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Home, Search and the two galleries all return a result for MainPhoneActivity
		    	// with a ReturnFunction code: 0 for home, 1 for search, 2 for a category and 3 for
		    	// a menu item, the last two adding Position.
		    	Intent intent = new Intent();
				intent.setClass(UserMessageActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 0);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
		        finish();
		    }
		});
		
		miBtnSearch.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent();
				intent.setClass(UserMessageActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 1);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
		        finish();
		    }
		});
		
		mGaly_Category.setOnItemClickListener(new OnItemClickListener() {
		    @Override	    		    	
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(UserMessageActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 2);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
		        finish();
		    }
		});
		
		mGaly_Menu.setOnItemClickListener(new OnItemClickListener() {
		    @Override	        	
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(UserMessageActivity.this, MainPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ReturnFunction", 3);
				bundle.putInt("Position", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
		        finish();
			}
		});
        
		// The left arrow advances the selection and the right arrow moves it back, each stopping
		// at the ends; with 5 categories and position 4 selected, the left arrow does nothing.
		miBtnLeft_t.setOnClickListener(new View.OnClickListener() {
		    @Override	        	
			public void onClick(View v) {
				int icount = mGaly_Category.getCount();
                int isel = mGaly_Category.getSelectedItemPosition();
                if(isel<icount-1)
                    mGaly_Category.setSelection(isel+1);
			}
		});
        
		miBtnRight_t.setOnClickListener(new View.OnClickListener() {
		    @Override	        	
			public void onClick(View v) {
				int isel = mGaly_Category.getSelectedItemPosition();
				if(isel>0)
					mGaly_Category.setSelection(isel-1);
			}
		});

		miBtnLeft_b.setOnClickListener(new View.OnClickListener() {
		    @Override	        	
			public void onClick(View v) {
				int icount = mGaly_Menu.getCount();
                int isel = mGaly_Menu.getSelectedItemPosition();	                
                if(isel<icount-1)
                    mGaly_Menu.setSelection(isel+1);
			}
		});
		
		miBtnRight_b.setOnClickListener(new View.OnClickListener() {
		    @Override	        	
			public void onClick(View v) {
				int isel = mGaly_Menu.getSelectedItemPosition();	                
                if(isel>0)
                	mGaly_Menu.setSelection(isel-1);
			}
		});
	}
	
	/**
	 * Message codes handled by UI_Handler; the three error codes are sent by getMarqueeXML from
	 * the worker thread.
	 */
	protected static final int MSG_UPDATE_CREATE = 0x100;
	protected static final int MSG_SHOW_CONNECT_ERROR = 0x109;
	protected static final int MSG_SHOW_CONNECT_TIMEOUT = 0x110;
	protected static final int MSG_SHOW_CONNECT_XMLERROR = 0x111;
	
	/** 更新畫面 Handler */
	Handler UI_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This Handler is created in a field initializer, so it is bound to the main thread's
			// looper, and these branches may touch views even when the messages come from the
			// worker thread.
			switch (msg.what) {
			
			// Rebuilds all three adapters from the current fields, because the adapters read those
			// fields on every getCount and getView call.
			case MSG_UPDATE_CREATE:
				//show messages in list
    			m_adapterlist_Msg = new UserMessageAdapterList(UserMessageActivity.this);
    			mListViewMsg.setAdapter(m_adapterlist_Msg);
    			mListViewMsg.setSelected(true);
    			
    			mlayoutMsgContent.setVisibility(View.INVISIBLE);
    	        
                //show categories in gallery
                m_adapter_category = new GalleryCategoryAdapter(UserMessageActivity.this);
                mGaly_Category.setAdapter(m_adapter_category);
                mGaly_Category.setSelection(mipos_cate);

                //show menu in gallery
                m_adapter_menu = new GalleryMenuAdapter(UserMessageActivity.this);
                mGaly_Menu.setAdapter(m_adapter_menu);
                mGaly_Menu.setSelection(mipos_menu);
                
                mTxtvMessage.setText(mstrMarquee);
                mTxtvMessage.invalidate();
                
				break;
			case MSG_SHOW_CONNECT_ERROR:
				ShowConnectErrorMessage(0);
				break;
			case MSG_SHOW_CONNECT_TIMEOUT:
				ShowConnectErrorMessage(1);
				break;
			case MSG_SHOW_CONNECT_XMLERROR:
				ShowConnectErrorMessage(2);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};	
	
	/**
	 * Starts UserMessageContentActivity with the chosen announcement's content and a MessageID of
	 * 2.
	 */
	private void CallMsgContentActivity(int position) {
		xmlMarquee item_xmlMsg = mlt_xmlMarquee.get(position);
		
		Intent intent = new Intent();	
		Bundle bud = new Bundle();

		bud.putInt("MessageID", 2);
		bud.putString("UserMessage", item_xmlMsg.get_xml_content());
		
		intent.setClass(UserMessageActivity.this, UserMessageContentActivity.class);
        intent.putExtras(bud);
        this.startActivity(intent);
		
	}

	private void SetObjict() {
		miBtnHome = (ImageButton) findViewById(R.id.id_ibtn_home);
		miBtnSearch = (ImageButton) findViewById(R.id.id_ibtn_search);
		mGaly_Category = (Gallery) findViewById(R.id.id_galy_category2);
		mGaly_Menu = (Gallery) findViewById(R.id.id_galy_menu);
		mTxtvMessage = (TextView) findViewById(R.id.id_txtv_message);
		miBtnLeft_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_l);
		miBtnRight_t = (ImageButton) findViewById(R.id.id_ibtn_arrow_r);
		miBtnLeft_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_l);
		miBtnRight_b = (ImageButton) findViewById(R.id.id_ibtn_menuarrow_r);
		mListViewMsg = (ListView)findViewById(R.id.id_lstv_msglist);
	    mBtnDelete = (Button)findViewById(R.id.id_btn_delete);
	    mBtnBack = (Button)findViewById(R.id.id_btn_back);
	    mlayoutMsgContent = (LinearLayout) findViewById(R.id.id_layout_msg_content);
	    mtxtvMsgContent = (TextView)findViewById(R.id.id_txtv_msg_content);

	}
	
	//調整UI畫面
    private void AdjustUI(int iwidth){
	}

	//get Server XML marquee
	private List<xmlMarquee> getMarqueeXML(String path, String strtm)
    {
		// Starts as an empty list, so a non-200 reply returns an empty list without any dialog,
		// while any exception posts the matching error message and returns null.
		List<xmlMarquee> data = new ArrayList<xmlMarquee>();    
		
        HttpPost httpRequest = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("virtual_site", m_xmlUserdata.get_xml_virtual_site())); 
        params.add(new BasicNameValuePair("cust_id", m_xmlUserdata.get_xml_cust_id()));
        params.add(new BasicNameValuePair("passwd", m_xmlUserdata.get_xml_passwd()));
        params.add(new BasicNameValuePair("lang", m_xmlUserdata.get_xml_lang()));
        params.add(new BasicNameValuePair("sno", m_xmlUserdata.get_xml_sno()));
        // send device info only when the gps has changed
        if (mEngine.g_bgpschange)
        {
        	params.add(new BasicNameValuePair("brand", m_xmlUserdata.get_xml_brand()));
        	params.add(new BasicNameValuePair("model", m_xmlUserdata.get_xml_model()));
        	params.add(new BasicNameValuePair("os_ver", m_xmlUserdata.get_xml_os_ver()));
        	params.add(new BasicNameValuePair("resolution_w", m_xmlUserdata.get_xml_resolution_w()));
        	params.add(new BasicNameValuePair("resolution_h", m_xmlUserdata.get_xml_resolution_h()));
        	params.add(new BasicNameValuePair("carriers", m_xmlUserdata.get_xml_carriers()));
        	params.add(new BasicNameValuePair("pnum", m_xmlUserdata.get_xml_pnum()));
        	params.add(new BasicNameValuePair("gps", m_xmlUserdata.get_xml_gps()));
        	mEngine.g_bgpschange = false;
        }
        
        // Sent as the tm form field; onCreate always passes the same fixed value.
        params.add(new BasicNameValuePair("tm", strtm));
        try
        {
            HttpEntity httpentity = new UrlEncodedFormEntity(params, HTTP.UTF_8);  
            httpRequest.setEntity(httpentity);
            DefaultHttpClient httpclient = new DefaultHttpClient();  
            // Connect and read waits are both 30000 ms; a read that takes longer throws
            // SocketTimeoutException, which leads to the timeout dialog.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);
            HttpResponse httpResponse = httpclient.execute(httpRequest); 
            
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
	            SAXParserFactory spf = SAXParserFactory.newInstance();
	            SAXParser sp = spf.newSAXParser();
	            XMLReader xr = sp.getXMLReader();
	            xmlMarqueeHandler mThdl = new xmlMarqueeHandler();  
	            xr.setContentHandler(mThdl);
	            // The handler parses the response stream directly into xmlMarquee items.
	            xr.parse(new InputSource(httpResponse.getEntity().getContent()));	 			
    			data = mThdl.getParsedData();
            }
            httpclient.getConnectionManager().shutdown();
            
        }catch(SocketTimeoutException e){
        	Message message = new Message();
			message.what = MSG_SHOW_CONNECT_TIMEOUT;
			UI_Handler.sendMessage(message);	        	
        	data = null;
        	
        }catch(SAXException e){
        	Message message = new Message();
			message.what = MSG_SHOW_CONNECT_XMLERROR;
			UI_Handler.sendMessage(message);	
			data = null;

        }catch(Exception e){
        	Message message = new Message();
			message.what = MSG_SHOW_CONNECT_ERROR;
			UI_Handler.sendMessage(message);	
        	data = null;
        }
        return data;
    }
	
	// Merge the server marquees into the local list, comparing by "id" so that a marquee
    // already stored locally is kept, and return the ones not marked as deleted
	private List<xmlMarquee> IntegrateXML()
	{		
		// For example, local ids A (deleted) and B with server ids B and C leave the local list as
		// A, B, C and return B and C, where B is the local copy with its read flag kept.
		List<xmlMarquee> data = new ArrayList<xmlMarquee>();   
		
		int ilocalcount = mlt_loccal_xmlMarquee.size();	
		int iwebcount = mlt_web_xmlMarquee.size();	
		
		for(int i=0; i<iwebcount;i++){
			xmlMarquee item_web_xmlMsg = mlt_web_xmlMarquee.get(i);
			String str_web_id = item_web_xmlMsg.get_xml_id();
			
	        boolean bnewitem = true;
	        for(int j=0; j<ilocalcount;j++){
	        	xmlMarquee item_local_xmlMsg = mlt_loccal_xmlMarquee.get(j);
	        	String str_local_id = item_local_xmlMsg.get_xml_id();
	       
	        	if(str_web_id.equals(str_local_id)){
	        		bnewitem = false;
	        		break;
	        	}	
	        }
	        
	        if(bnewitem){
	        	// New server entries are appended to the local list itself, so the caller's later
	        	// file write includes them.
	        	mlt_loccal_xmlMarquee.add(item_web_xmlMsg);
	        }
	     }
		
		ilocalcount = mlt_loccal_xmlMarquee.size();	
		for(int i=0; i<ilocalcount;i++){
			xmlMarquee item_local_xmlMsg = mlt_loccal_xmlMarquee.get(i);
			
			// The returned list holds the same objects as the local list, not copies, so flags
			// later set by DeleteMarquee or ReadMarquee are visible through mlt_xmlMarquee.
			if(!item_local_xmlMsg.get_xml_delete()){
				data.add(item_local_xmlMsg);	
			}	
	
		}
		
		return data;
	}

	/**
	 * Showing stores the dialog in mProgsDlg, and hiding dismisses and clears it, so every hide
	 * must follow a show.
	 */
	private void ShowProgressDlg(boolean bshow, String strTitle ,String StrBody) {
		if(bshow){
			mProgsDlg = ProgressDialog.show(this,strTitle,StrBody, true);
			mProgsDlg.setIndeterminate(false);
		}else{
			mProgsDlg.dismiss();
			mProgsDlg=null;
		}
	}

	/**
	 * Code 1 selects the timeout text, 2 the XML error text and any other value the general
	 * connection error; the positive button sends the user back to LoginActivity, and the negative
	 * one closes this screen.
	 */
	private void ShowConnectErrorMessage(int ierrmsg){
		AlertDialog.Builder altbuilderExit = new AlertDialog.Builder(this);
		altbuilderExit.setTitle(R.string.alert_str_title);
		
		if(ierrmsg == 1){
			altbuilderExit.setMessage(R.string.alert_str_connecterror3_msg);
		}else if(ierrmsg == 2){
			altbuilderExit.setMessage(R.string.alert_str_connecterror4_msg);
		}else{
			altbuilderExit.setMessage(R.string.alert_str_connecterror2_msg);
		}
		
		altbuilderExit.setPositiveButton(R.string.alert_str_connect, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				Intent intent = new Intent();
			    intent.setClass(UserMessageActivity.this,LoginActivity.class);
			    startActivity(intent); 
			    finish();
			}
		});

		altbuilderExit.setNegativeButton(R.string.alert_str_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				finish();

			}
		});
		altbuilderExit.create();
		altbuilderExit.show();
	}

	/**
	 * Builds the marquee from the subjects of unread visible announcements only. Each subject is
	 * padded on the right to 140 characters on screens wider than 801 pixels and to 70 otherwise,
	 * and a longer subject is kept whole. For example, subject "Sale" at width 480 adds "Sale"
	 * followed by 66 spaces. It reads mlt_xmlMarquee, which is also the list every caller passes.
	 */
	private String UpdateMarqueeString(List<xmlMarquee> lt_xmlMarquee)
	{
		int icount = mlt_xmlMarquee.size();	
		String str_msg = "";
		for(int i=0; i<icount;i++){
			
			xmlMarquee item_xmlMsg = mlt_xmlMarquee.get(i);
			if(!item_xmlMsg.get_xml_isread()){
				String str_tmp;
				// resolution_w must be a decimal integer string; otherwise Integer.valueOf throws
				// NumberFormatException to the caller.
				int iwidth =  Integer.valueOf(m_xmlUserdata.get_xml_resolution_w());
				if(iwidth>801)
					str_tmp = String.format("%1$-140s", item_xmlMsg.get_xml_subject());
				else
					str_tmp = String.format("%1$-70s", item_xmlMsg.get_xml_subject());
				str_msg = str_msg + str_tmp;
			}
		}

		return str_msg;
	}
	
	/**
	 * Flags every local entry with the given id instead of removing it, so the id stays known to
	 * IntegrateXML and the server's copy is not shown again.
	 */
	private void DeleteMarquee(String strid){
		int ilocalcount = mlt_loccal_xmlMarquee.size();	
		for(int i=ilocalcount;i>0;i--){
			int ipos = i-1;
			xmlMarquee item_local_xmlMsg = mlt_loccal_xmlMarquee.get(ipos);
			String strMarqueeID = item_local_xmlMsg.get_xml_id();
			if(strMarqueeID.equals(strid)){
				item_local_xmlMsg.set_xml_delete(true);
			}
		}		
	}
	
	/**
	 * Same walk as DeleteMarquee, but it sets the read flag, which UpdateMarqueeString and the row
	 * background both check.
	 */
	private void ReadMarquee(String strid){
		int ilocalcount = mlt_loccal_xmlMarquee.size();	
		for(int i=ilocalcount;i>0;i--){
			int ipos = i-1;
			xmlMarquee item_local_xmlMsg = mlt_loccal_xmlMarquee.get(ipos);
			String strMarqueeID = item_local_xmlMsg.get_xml_id();
			if(strMarqueeID.equals(strid)){
				item_local_xmlMsg.set_xml_isread(true);
			}
		}		
	}	
	
	/**
	 * Rewrites the whole local list as XML, deleted entries included, storing delete and read as 1
	 * or 0. Text fields pass through TextUtils.htmlEncode so that markup characters in the content
	 * cannot break the file. Returns false on any exception, and the callers ignore the result.
	 */
	private boolean WriteUserMarqueeXMLToFile(String strFileName)
	{
		File f = new File(strFileName);
		if(f.exists())
			f.delete();

		File fxml = new File(strFileName);
		
		try {
			
			FileWriter fwxml = new FileWriter(fxml);

			String strxml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n";
			strxml = strxml + "<removed> \n";
			
			int icount = mlt_loccal_xmlMarquee.size();
			
			for(int i=0; i<icount;i++){
			    xmlMarquee item_Marquee = mlt_loccal_xmlMarquee.get(i);
			    
			    strxml = strxml + "<flow_subtitles> \n";
			    strxml = strxml + "<date>" + TextUtils.htmlEncode(item_Marquee.get_xml_date()) + "</date> \n";
			    strxml = strxml + "<content>" + TextUtils.htmlEncode(item_Marquee.get_xml_content()) + "</content> \n";
			    strxml = strxml + "<id>" + TextUtils.htmlEncode(item_Marquee.get_xml_id()) + "</id> \n";
			    strxml = strxml + "<subject>" + TextUtils.htmlEncode(item_Marquee.get_xml_subject()) + "</subject> \n";
			    strxml = strxml + "<report>" + TextUtils.htmlEncode(item_Marquee.get_xml_report()) + "</report> \n";
			    strxml = strxml + "<status>" + TextUtils.htmlEncode(item_Marquee.get_xml_status()) + "</status> \n";
			    
			    if(item_Marquee.get_xml_delete())
			    	strxml = strxml + "<delete>1</delete> \n";
			    else
			    	strxml = strxml + "<delete>0</delete> \n";
			    
			    if(item_Marquee.get_xml_isread())
			    	strxml = strxml + "<read>1</read> \n";
			    else
			    	strxml = strxml + "<read>0</read> \n";
			    strxml = strxml + "</flow_subtitles> \n";

			}
			
			strxml = strxml + "</removed> \n";
			
			fwxml.write(strxml);
			fwxml.close();
			return true;
			
		} catch (Exception e) {
			return false;
		}
		
	}
	/**
	 * Returns an empty list when the file is missing or cannot be parsed, as on the first run, so
	 * IntegrateXML then keeps every server entry.
	 */
	private List<xmlMarquee> getLocalMarqueeXML(String path) {
		List<xmlMarquee> data = new ArrayList<xmlMarquee>();   
		try {

			File fxml = new File(path);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			xmlMarqueeHandler mVhdl = new xmlMarqueeHandler();
			sp.parse(fxml, mVhdl);
			data = mVhdl.getParsedData();

		} catch (Exception e) {
			
		}
		return data;
	}



    
	// Adapter for User Message list 
	public class UserMessageAdapterList extends BaseAdapter {

        private Context myContext;
        /**
         * Checked rows are keyed by their position in mlt_xmlMarquee; only true values are stored,
         * and unchecked keys are removed.
         */
        HashMap<Integer, Boolean> map_status = new HashMap<Integer, Boolean>(); 
        
        public UserMessageAdapterList(Context c) {
            myContext = c;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView; if anything throws,
         * whatever v holds at that moment is returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

        	View v = convertView;
        	try {
        		
        		//record the item position
        		final int ipos = position;
        		
			    LayoutInflater vi = 
					 (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 v = vi.inflate(R.layout.row_user_msg, null);
				 TextView txtvmsg = (TextView) v.findViewById(R.id.id_txtv_msgtitle);
				 TextView txtvtime = (TextView) v.findViewById(R.id.id_txtv_time);

				 xmlMarquee item_xmlMsg = mlt_xmlMarquee.get(position);
				 
				 if(item_xmlMsg.get_xml_isread()){
					 v.setBackgroundResource(R.drawable.bar_gray2_v);
				 }else{
					 v.setBackgroundResource(R.drawable.bar_yellow2_v);
				 }

				 txtvmsg.setText(item_xmlMsg.get_xml_subject());

				 String strtime = item_xmlMsg.get_xml_date();	
				 // The date field holds seconds since the epoch and is multiplied by 1000 to give
				 // the milliseconds Timestamp expects; a non-numeric value throws and is swallowed
				 // below.
				 long ltime = Long.valueOf(strtime)*1000;
				 Timestamp time_post = new Timestamp(ltime);

		    	 SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");  
		    	 String strdate = df.format(time_post);

				 txtvtime.setText(strdate);
				 
				 CheckBox mcbx_msg = (CheckBox)v.findViewById(R.id.id_cbx_msg);
				 
				 // The listener is attached before setChecked, so restoring the state from
				 // map_status leaves the map as it was.
				 mcbx_msg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					 @Override
					 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			                
						 if(isChecked)
			                    map_status.put(ipos, isChecked); 
						 else
							map_status.remove(ipos);
					 }
			     });


			     mcbx_msg.setChecked(map_status.get(position) == null ? false : true); 

				 
			 
        	} catch(Exception e){
        		
        	}
        	
        	return v;
        }
        public float getScale(boolean focused, int offset) {
        	// The scale halves with each step away from the centre: offset 0 gives 1, offset 1
        	// gives 0.5 and offset -2 gives 0.25.
        	return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }

		@Override
		public int getCount() {
			int ireturn = 0;
    		// Returns 0 until the worker thread has built the list, so the ListView is empty
    		// before MSG_UPDATE_CREATE.
    		if((mlt_xmlMarquee != null)&&(mlt_xmlMarquee.size()>0)){
    			ireturn = mlt_xmlMarquee.size();
    		}
    		return ireturn;
			
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
        
    }
    
    public class GalleryCategoryAdapter extends BaseAdapter {
        private Context myContext;

        public GalleryCategoryAdapter(Context c) {
            myContext = c;
        }

        public int getCount() {
        	
        	int ireturn = 0;
    		if((mlt_xmlCategory != null)&&(mlt_xmlCategory.size()>0)){
    			ireturn = mlt_xmlCategory.size();
    		}
    		return ireturn;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	try {
			 LayoutInflater vi = 
					 (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 // Fills the row_category layout with the category's name; like the other adapters, it
			 // ignores convertView.
			 v = vi.inflate(R.layout.row_category, null);
			 
			 TextView txtvcategory = (TextView) v.findViewById(R.id.id_txtv_category);			 
			 xmlCategory item_xmlCategory = mlt_xmlCategory.get(position);
			 
			 txtvcategory.setText(item_xmlCategory.get_xml_cate_name());
			 
        	} catch(Exception e){
        		
        	}
        	
        	return v;
        }
        public float getScale(boolean focused, int offset) {
        	return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
    }

    public class GalleryMenuAdapter extends BaseAdapter {
        private Context myContext;

        public GalleryMenuAdapter(Context c) {
            myContext = c;
        }

        public int getCount() {
        	// Reads the menu array copied from Engine by the worker thread before
        	// MSG_UPDATE_CREATE, which is when this adapter is created.
        	return mstr_ary_menu.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	try {
	        	LayoutInflater vi = 
						 (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 // Menu items reuse the category row layout but are drawn in black at size 16.
				 v = vi.inflate(R.layout.row_category, null);
				 TextView txtvmenu = (TextView) v.findViewById(R.id.id_txtv_category);	
				 txtvmenu.setText(mstr_ary_menu[position]);
				 txtvmenu.setTextColor(Color.BLACK);
				 txtvmenu.setTextSize(16);	
        	} catch(Exception e){
        		
        	}
        	
        	return v;

        }
        public float getScale(boolean focused, int offset) {
        	return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
    }
}
