package com.bravovex;

public final class R {
	public static final class string {
		public static final int app_name=2131034112;
		public static final int check_update=2131034592;
		public static final int app_new=2131034475;
		
		public static final int back=2131034186;
		public static final int cancel=2131034189;
		public static final int confirm=2131034187;
		
		public static final int community=2131034180;
		public static final int chat=2131034178;
		public static final int contacts=2131034179;
		public static final int discovery=2131034176;
		public static final int biaobai=2131034181;
		public static final int confession_name=2131034382;
		public static final int biaobai_wall=2131034182;
		
		public static final int biaobai_search_no_results=2131034471;
		public static final int biaobai_search_no_more_results=2131034472;
		
		public static final int attach_picture=2131034407;
		public static final int attach_take_pic=2131034408;
		
		public static final int biaobai_search_hint=2131034469;
		
		public static final int bind_phone_number_to_search=2131034410;
		public static final int bind_phone_number=2131034411;
		
		
		public static final int age_unit=2131034194;
		
		public static final int administrator=2131034262;
		
		//constellations
		public static final int aries=2131034610;
		public static final int aries_b=2131034622;
		public static final int cancer=2131034613;
		public static final int cancer_b=2131034625;
		public static final int capricorn=2131034619;
		public static final int capricorn_b=2131034631;
		public static final int aquarius=2131034620;
		public static final int aquarius_b=2131034632;
		
		public static final int add_discreption=2131034248;
		public static final int add_school=2131034239;
		public static final int city=2131034240;
		public static final int city_of_now=2131034242;
		public static final int boy=2131034495;
		public static final int confession_to=2131034458;
		public static final int confession_name_hint=2131034459;
		public static final int confession_by_renren=2131034460;
		public static final int confession_by_contact=2131034461;
		public static final int confession_by_qq=2131034462;
		public static final int check_confession_out=2131034436;
		public static final int check_confession_in=2131034437;
		public static final int check=2131034428;
		public static final int check_forum=2131034439;
		public static final int check_thread=2131034438;
		public static final int check_code=2131034442;
		
		public static final int confression_cant_get_contact=2131034468;
		public static final int double_click_to_top=2131034464;
		
		public static final int control=2131034326;
		public static final int comment=2131034433;
		
		public static final int delete=2131034306;
		public static final int edittext=2131034310;
		public static final int cleantext=2131034311;
		public static final int delete_image=2131034309;
		public static final int delete_conversation=2131034308;
		public static final int delete_message=2131034307;
		public static final int delete_this_picture=2131034644;
		
		
		public static final int em_user_remove=2131034582;
		
		
		public static final int delete_all=2131034329;
		public static final int delete_success=2131034315;
		public static final int deleting=2131034314;
		public static final int delete_talk=2131034313;
		public static final int delete_all_pic=2131034336;
		public static final int copy_success=2131034324;
		public static final int clean_all=2131034335;
		
		
		public static final int copy=2131034312;
		public static final int add=2131034609;
		
		public static final int bind_sucess=2131034452;
		public static final int auto_share_success=2131034656;
		public static final int auto_share_success_to_weixin=2131034657;
		
	    public static final int cant_find_pictures=2131034551;
	    public static final int copy_message=2131034552;
	    public static final int delete_voice=2131034554;
		
		public static final int delete_floor=2131034349;
		
		public static final int cant_decode_image=2131034680;
		public static final int cant_fetch_image=2131034679;
		
		public static final int Into_the_blacklist=2131034319;
		public static final int Is_download_voice_click_later=2131034544;
		public static final int Less_than_chat_server_connection=2131034578;
		public static final int Logoff_notification=2131034580;
		public static final int Recording_without_permission=2131034546;
		public static final int Remove_the_notification=2131034579;
		public static final int Send_voice_need_sdcard_support=2131034543;
		public static final int The_recording_time_is_too_short=2131034547;
		public static final int UMAppUpdate=2131034766;
		public static final int UMBreak_Network=2131034758;
		public static final int UMDialog_InstallAPK=2131034770;
		public static final int UMGprsCondition=2131034764;
		public static final int UMIgnore=2131034768;
		public static final int UMNewVersion=2131034760;
		public static final int UMNotNow=2131034767;
		public static final int UMTargetSize=2131034763;
		public static final int UMToast_IsUpdating=2131034769;
		public static final int UMUpdateCheck=2131034771;
		public static final int UMUpdateContent=2131034761;
		public static final int UMUpdateNow=2131034765;
		public static final int UMUpdateSize=2131034762;
		public static final int UMUpdateTitle=2131034759;
		public static final int about_bind_ph_num=2131034536;
		public static final int about_edittext_hint=2131034535;
		public static final int about_five_chinese_num=2131034485;
		public static final int about_just_chinese=2131034484;
		public static final int about_null=2131034259;
		public static final int about_search_school=2131034571;
		public static final int about_too_long=2131034483;
		public static final int action_settings=2131034507;
		public static final int advert=2131034447;
		public static final int album=2131034607;
		public static final int at_least_one_picture=2131034641;
		public static final int autoupdate_cancel=2131034648;
		public static final int autoupdate_checking=2131034645;
		public static final int autoupdate_confirm=2131034647;
		public static final int autoupdate_no_update=2131034650;
		public static final int autoupdate_skip=2131034649;
		public static final int autoupdate_update_tips=2131034646;
		public static final int be_friends=2131034538;
		public static final int bind_renren=2131034503;
		public static final int binding=2131034453;
		public static final int birthday=2131034478;
		public static final int button_pushtotalk=2131034201;
		public static final int cant_compress_image=2131034682;
		public static final int check_more_reply=2131034429;
		public static final int clear_cache=2131034530;
		public static final int clear_cache_success=2131034532;
		public static final int clear_cache_with_size=2131034531;
		public static final int click_to_fetch_again=2131034589;
		public static final int click_to_fetch_notification=2131034590;
		public static final int click_to_load_image=2131034406;
		public static final int click_to_set_about=2131034598;
		public static final int click_to_set_avatar=2131034603;
		public static final int click_to_set_birthday=2131034596;
		public static final int click_to_set_gender=2131034602;
		public static final int click_to_set_hobby=2131034601;
		public static final int click_to_set_pictures=2131034595;
		public static final int click_to_set_school=2131034597;
		public static final int click_to_write=2131034604;
		public static final int click_to_write_description=2131034605;
		public static final int com_facebook_loading=2131034757;
		public static final int confession_content_length_hint=2131034576;
		public static final int confession_toid_hint=2131034577;
		public static final int confession_whether_inform=2131034455;
		public static final int confession_whether_tip=2131034457;
		public static final int confirm_resend=2131034226;
		public static final int connect_conflict=2131034581;
		public static final int connect_failuer_toast=2131034321;
		public static final int constellation=2131034479;
		public static final int contact_search_hint=2131034470;
		public static final int continue_profile=2131034593;
		public static final int crop__cancel=2131034678;
		public static final int crop__done=2131034677;
		public static final int crop__pick_error=2131034676;
		public static final int crop__saving=2131034674;
		public static final int crop__wait=2131034675;
		public static final int delete_host_all=2131034351;
		public static final int delete_photo_tip=2131034281;
		public static final int delete_thread=2131034348;
		public static final int download_audio_error=2131034416;
		public static final int download_the_pictures=2131034417;
		public static final int download_the_pictures_new=2131034418;
		public static final int edit_load=2131034389;
		public static final int edit_profile=2131034505;
		public static final int em_success=2131034569;
		public static final int emojis_01=2131034122;
		public static final int emojis_02=2131034123;
		public static final int emojis_03=2131034124;
		public static final int emojis_04=2131034125;
		public static final int emojis_05=2131034126;
		public static final int emojis_06=2131034127;
		public static final int emojis_07=2131034128;
		public static final int emojis_08=2131034129;
		public static final int emojis_09=2131034130;
		public static final int emojis_10=2131034131;
		public static final int emojis_11=2131034132;
		public static final int emojis_12=2131034133;
		public static final int emojis_13=2131034134;
		public static final int emojis_14=2131034135;
		public static final int emojis_15=2131034136;
		public static final int emojis_16=2131034137;
		public static final int emojis_17=2131034138;
		public static final int emojis_18=2131034139;
		public static final int emojis_19=2131034140;
		public static final int emojis_20=2131034141;
		public static final int emojis_21=2131034142;
		public static final int emojis_22=2131034143;
		public static final int emojis_23=2131034144;
		public static final int emojis_24=2131034145;
		public static final int emojis_25=2131034146;
		public static final int emojis_26=2131034147;
		public static final int emojis_27=2131034148;
		public static final int emojis_28=2131034149;
		public static final int emojis_29=2131034150;
		public static final int emojis_30=2131034151;
		public static final int emojis_31=2131034152;
		public static final int emojis_32=2131034153;
		public static final int emojis_33=2131034154;
		public static final int emojis_34=2131034155;
		public static final int emojis_35=2131034156;
		public static final int emojis_36=2131034157;
		public static final int emojis_37=2131034158;
		
	}
	
	 public static final class styleable {
		 
		 public static final int[] CirclePageIndicator={
	        	16842948,//0
	            2130772016,//1
	            2130772018,//2
	            2130772020,//3
	            2130772021,//4
	            2130772022,	//5
	            2130772023,//6
	            2130772024//7
	        };
	        public static final int CirclePageIndicator_android_orientation=0; 
	        public static final int CirclePageIndicator_centered=1;
	        public static final int CirclePageIndicator_strokeWidth=2;
	        public static final int CirclePageIndicator_fillColor=3;
	        public static final int CirclePageIndicator_pageColor=4;
	        public static final int CirclePageIndicator_radius=5;
	        public static final int CirclePageIndicator_snap=6;
	        public static final int CirclePageIndicator_strokeColor=7;
	        
	        
	        public static final int[] HeartLayout = {
				2130772038,//0
				2130772039,//1
				2130772040,//2
				2130772041,//3
				2130772042,//4
				2130772043,//5
				2130772044,//6
				2130772045,//7
				2130772046,//8
				2130772047	//9
			};
			public static final int HeartLayout_initX = 0;
			public static final int HeartLayout_initY = 1;
			public static final int HeartLayout_xRand = 2;
			public static final int HeartLayout_animLengthRand = 3;
			public static final int HeartLayout_xPointFactor = 4;
			public static final int HeartLayout_animLength = 5;
			public static final int HeartLayout_heart_width = 6;
			public static final int HeartLayout_heart_height = 7;
			public static final int HeartLayout_bezierFactor = 8;
			public static final int HeartLayout_anim_duration = 9;
	        
	        public static final int[] RatioLinearLayout = {
				2130771994,
				2130771995,
				2130771996
			};

			public static final int RatioLinearLayout_awidth = 0;
			public static final int RatioLinearLayout_aheight = 1;
			public static final int RatioLinearLayout_acalcheight = 2;

	        
	        public static final int[] SmartImageView={
	        	2130772030
	        };
	        public static final int SmartImageView_using_diskCache=0;
	        
	        
	        public static final int[] GifView={
	        	2130771990,
	        	2130771991
	        };
	        public static final int GifView_bg=0;
	        public static final int GifView_rotate=1;
	        
	        public static final int[] DragSortListView={
				2130771997,
				2130771998,
				2130771999,
				2130772000,
				2130772001,
				2130772002,
				2130772003,
				2130772004,
				2130772005,
				2130772006,
				2130772007,
				2130772008,
				2130772009,
				2130772010,
				2130772011,
				2130772012,
				2130772013,
				2130772014
			};
			public static final int DragSortListView_collapsed_height = 0;
			public static final int DragSortListView_drag_scroll_start = 1;
			public static final int DragSortListView_max_drag_scroll_speed = 2;
			public static final int DragSortListView_float_background_color = 3;
			public static final int DragSortListView_remove_mode = 4;
			public static final int DragSortListView_track_drag_sort = 5;
			public static final int DragSortListView_float_alpha = 6;
			public static final int DragSortListView_slide_shuffle_speed = 7;
			public static final int DragSortListView_remove_animation_duration = 8;
			public static final int DragSortListView_drop_animation_duration = 9;
			public static final int DragSortListView_drag_enabled = 10;
			public static final int DragSortListView_sort_enabled = 11;
			public static final int DragSortListView_remove_enabled = 12;
			public static final int DragSortListView_drag_start_mode = 13;
			public static final int DragSortListView_drag_handle_id = 14;
			public static final int DragSortListView_fling_handle_id = 15;
			public static final int DragSortListView_click_remove_id = 16;
			public static final int DragSortListView_use_default_controller = 17;
			
			public static final int[] StickyListHeadersListView = {
				16842879,
				16842965,
				16842966,
				16842967,
				16842968,
				16842969,
				16842974,
				16842976,
				16842987,
				16843003,
				16843004,
				16843005,
				16843006,
				16843008,
				16843009,
				16843049,
				16843050,
				16843051,
				16843302,
				16843457,
				16843573,
				16843685,
				2130771968,
				2130771969,
				2130771970
			};
			public static final int StickyListHeadersListView_android_scrollbarStyle = 0;
			public static final int StickyListHeadersListView_android_padding = 1;
			public static final int StickyListHeadersListView_android_paddingLeft = 2;
			public static final int StickyListHeadersListView_android_paddingTop = 3;
			public static final int StickyListHeadersListView_android_paddingRight = 4;
			public static final int StickyListHeadersListView_android_paddingBottom = 5;
			public static final int StickyListHeadersListView_android_scrollbars = 6;
			public static final int StickyListHeadersListView_android_fadingEdgeLength = 7;
			public static final int StickyListHeadersListView_android_clipToPadding = 8;
			public static final int StickyListHeadersListView_android_listSelector = 9;
			public static final int StickyListHeadersListView_android_drawSelectorOnTop = 10;
			public static final int StickyListHeadersListView_android_stackFromBottom = 11;
			public static final int StickyListHeadersListView_android_scrollingCache = 12;
			public static final int StickyListHeadersListView_android_transcriptMode = 13;
			public static final int StickyListHeadersListView_android_cacheColorHint = 14;
			public static final int StickyListHeadersListView_android_divider = 15;
			public static final int StickyListHeadersListView_android_dividerHeight = 16;
			public static final int StickyListHeadersListView_android_choiceMode = 17;
			public static final int StickyListHeadersListView_android_fastScrollEnabled = 18;
			public static final int StickyListHeadersListView_android_overScrollMode = 19;
			public static final int StickyListHeadersListView_android_fastScrollAlwaysVisible = 20;
			public static final int StickyListHeadersListView_android_requiresFadingEdge = 21;
			public static final int StickyListHeadersListView_stickyListHeadersListViewStyle = 22;
			public static final int StickyListHeadersListView_hasStickyHeaders = 23;
			public static final int StickyListHeadersListView_isDrawingListUnderStickyHeader = 24;
	        
	        
	     // android default
			public static final int[] CompoundButton={
				16843015
			};
			public static final int CompoundButton_android_button=0;
	        
	        
			public static final int[] PullToRefresh = {
				2130771971,
				2130771972,
				2130771973,
				2130771974,
				2130771975,
				2130771976,
				2130771977,
				2130771978,
				2130771979,
				2130771980,
				2130771981,
				2130771982,
				2130771983,
				2130771984,
				2130771985,
				2130771986,
				2130771987,
				2130771988,
				2130771989
			};

			public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
			public static final int PullToRefresh_ptrHeaderBackground = 1;
			public static final int PullToRefresh_ptrHeaderTextColor = 2;
			public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
			public static final int PullToRefresh_ptrMode = 4;
			public static final int PullToRefresh_ptrShowIndicator = 5;
			public static final int PullToRefresh_ptrDrawable = 6;
			public static final int PullToRefresh_ptrDrawableStart = 7;
			public static final int PullToRefresh_ptrDrawableEnd = 8;
			public static final int PullToRefresh_ptrOverScroll = 9;
			public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
			public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
			public static final int PullToRefresh_ptrAnimationStyle = 12;
			public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
			public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
			public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
			public static final int PullToRefresh_ptrAdapterViewBackground = 16;
			public static final int PullToRefresh_ptrDrawableTop = 17;
			public static final int PullToRefresh_ptrDrawableBottom = 18;
	        
	        public static final int[] RoundedImageView={
	        	16843037,//0
	            2130772025,//1
	            2130772026,//2
	            2130772027,//3
	            2130772028,//4
	            2130772029//5
	        };
	        public static final int RoundedImageView_android_scaleType=0; 
	        public static final int RoundedImageView_corner_radius=1;
	        public static final int RoundedImageView_border_width=2;
	        public static final int RoundedImageView_border_color=3;
	        public static final int RoundedImageView_round_background=4;
	        public static final int RoundedImageView_is_oval=5;
	        
	        public static final int[] AspectKeptContainer={
	        	2130771992,
	            2130771993
	        };
	        public static final int AspectKeptContainer_src=0; 
	        public static final int AspectKeptContainer_aspect=1;
	        
	        
	        public static final int[] ViewPagerIndicator={
	        	2130772015
	        };
	        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle=0;
	        
	        public static final int[] CropImageView={
	        	2130772032,
	        	2130772033,
	        	2130772034
	        };
	        public static final int CropImageView_highlightColor=0; 
	        public static final int CropImageView_showThirds=1;
	        public static final int CropImageView_showHandles=2;
	        
	        
	        public static final int[] PullScrollView={
	        	2130772035,
	        	2130772036,
	        	2130772037
	        };
	        public static final int PullScrollView_header=0;
	        public static final int PullScrollView_headerHeight=1;
	        public static final int PullScrollView_headerVisibleHeight=2;
	        
	    }

	    public static final class style {

	        public static final int Theme_Basic = 2131230726;
	        public static final int TitleText = 2131230723;
	        public static final int NavButtonText = 2131230724;
	        public static final int smallCustomProgressBar = 2131230720;

	        public static final int AppTheme = 2131230722;
	        public static final int AppBaseTheme = 2131230778;

	        public static final int Animation_Activity = 2131230739;
	        public static final int Button = 2131230740;
	        public static final int Crop = 2131230770;
	        public static final int Crop_ActionButton = 2131230772;
	        public static final int Crop_ActionButtonText = 2131230773;
	        public static final int Crop_ActionButtonText_Cancel = 2131230775;
	        public static final int Crop_ActionButtonText_Done = 2131230774;
	        public static final int Crop_DoneCancelBar = 2131230771;
	        public static final int CustomActionBarTheme = 2131230730;
	        public static final int Dialog = 2131230754;
	        public static final int DialogAnimation = 2131230756;
	        public static final int DialogButton = 2131230763;
	        public static final int DialogButton_Center = 2131230766;
	        public static final int DialogButton_Left = 2131230764;
	        public static final int DialogButton_Right = 2131230765;
	        public static final int EditText = 2131230747;
	        public static final int Forum_ActionBar_Title = 2131230736;
	        public static final int LargeWhiteButton = 2131230741;
	        public static final int Line = 2131230749;
	        public static final int LineEditPass = 2131230752;
	        public static final int LineEditText = 2131230750;
	        public static final int ListNavText = 2131230758;
	        public static final int MessageItemDateTime = 2131230753;
	        public static final int MessageItemText = 2131230757;
	        public static final int MiniButton = 2131230743;
	        public static final int MultiLineEditText = 2131230751;
	        public static final int MyActionBar = 2131230731;
	        public static final int MyActionBarTitleText = 2131230737;
	        public static final int ProgressDialog = 2131230755;
	        public static final int Scrollable = 2131230762;
	        public static final int SecondActionBar = 2131230733;
	        public static final int SecondActionBarTheme = 2131230732;
	        public static final int SendButton = 2131230742;
	        public static final int ShareEditText = 2131230748;
	        public static final int SpinnerDropDownItem = 2131230769;
	        public static final int SpinnerItem = 2131230768;
	        public static final int TabButton = 2131230746;
	        public static final int Theme_ActionBar = 2131230729;
	        public static final int Theme_ActionBar_Title = 2131230735;
	        public static final int Theme_NoTitle = 2131230738;
	        public static final int Theme_UMDefault = 2131230788;
	        public static final int Theme_UMDialog = 2131230787;
	        public static final int Title = 2131230745;
	        public static final int TitleButton = 2131230744;
	        public static final int chat_content_date_style = 2131230734;
	        public static final int chat_text_date_style = 2131230727;
	        public static final int chat_text_name_style = 2131230728;
	        public static final int customtheme = 2131230767;
	        public static final int largeCustomProgressBar = 2131230759;
	        public static final int mediumCustomProgressBar = 2131230721;
	        public static final int mySpinnerStyle = 2131230776;
	        public static final int particleGrayProgressBar = 2131230760;
	        public static final int particleWhiteProgressBar = 2131230761;
	        public static final int progress_dialog = 2131230725;
	        public static final int spinnerDialog = 2131230777;
	        public static final int umeng_socialize_action_bar_item_im = 2131230780;
	        public static final int umeng_socialize_action_bar_item_tv = 2131230781;
	        public static final int umeng_socialize_action_bar_itemlayout = 2131230779;
	        public static final int umeng_socialize_dialog_anim_fade = 2131230785;
	        public static final int umeng_socialize_dialog_animations = 2131230784;
	        public static final int umeng_socialize_divider = 2131230789;
	        public static final int umeng_socialize_edit_padding = 2131230791;
	        public static final int umeng_socialize_list_item = 2131230790;
	        public static final int umeng_socialize_popup_dialog = 2131230783;
	        public static final int umeng_socialize_popup_dialog_anim = 2131230782;
	        public static final int umeng_socialize_shareboard_animation = 2131230786;
	    }
	}
