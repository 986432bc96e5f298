/*
 * Maps each user-facing text key to a fixed int resource identifier, held as public static final
 * int fields. Declarations run roughly in alphabetical order. The values climb with declaration
 * order, with gaps such as the jump from 2131886121 to 2131886127. Most fields get their value
 * inline, which makes them compile-time constants that javac copies into any class that reads
 * them. The rest are declared blank and assigned in the static block at the bottom, in declaration
 * order; their values fill holes in the inline sequence. Those fields are read at run time and
 * first trigger this class's initialization.
 */
package app.res;

/**
 * String resource identifiers of this application.
 */
public final class StringResources
{
	/**
	 * An inline literal makes this a constant variable, so callers compile the number 2131886080
	 * directly into their own code and never load this class to read it. Changing it therefore
	 * only reaches callers once they are recompiled. It also means it can appear in a switch case
	 * label or an annotation element.
	 */
	public static final int Cancel = 2131886080;
	public static final int MailFooter = 2131886081;
	public static final int NoEmail = 2131886082;
	/**
	 * A blank final whose value, 2131886083, is assigned in the static block. It sits between
	 * NoEmail (2131886082) and abc_action_bar_home_description (2131886084). It is not a constant
	 * expression, so a switch case label cannot use it, and every read goes through the field
	 * after class initialization.
	 */
	public static final int OK;
	/**
	 * The abc_ run from here to abc_toolbar_collapse_description uses consecutive values
	 * 2131886084 through 2131886110, one per declaration with no gaps.
	 */
	public static final int abc_action_bar_home_description = 2131886084;
	public static final int abc_action_bar_up_description = 2131886085;
	public static final int abc_action_menu_overflow_description = 2131886086;
	public static final int abc_action_mode_done = 2131886087;
	public static final int abc_activity_chooser_view_see_all = 2131886088;
	public static final int abc_activitychooserview_choose_application = 2131886089;
	public static final int abc_capital_off = 2131886090;
	public static final int abc_capital_on = 2131886091;
	public static final int abc_menu_alt_shortcut_label = 2131886092;
	public static final int abc_menu_ctrl_shortcut_label = 2131886093;
	public static final int abc_menu_delete_shortcut_label = 2131886094;
	public static final int abc_menu_enter_shortcut_label = 2131886095;
	public static final int abc_menu_function_shortcut_label = 2131886096;
	public static final int abc_menu_meta_shortcut_label = 2131886097;
	public static final int abc_menu_shift_shortcut_label = 2131886098;
	public static final int abc_menu_space_shortcut_label = 2131886099;
	public static final int abc_menu_sym_shortcut_label = 2131886100;
	public static final int abc_prepend_shortcut_label = 2131886101;
	public static final int abc_search_hint = 2131886102;
	public static final int abc_searchview_description_clear = 2131886103;
	public static final int abc_searchview_description_query = 2131886104;
	public static final int abc_searchview_description_search = 2131886105;
	public static final int abc_searchview_description_submit = 2131886106;
	public static final int abc_searchview_description_voice = 2131886107;
	public static final int abc_shareactionprovider_share_with = 2131886108;
	public static final int abc_shareactionprovider_share_with_application = 2131886109;
	public static final int abc_toolbar_collapse_description = 2131886110;
	public static final int aboProbeAboTaskProgress = 2131886111;
	public static final int abo_datenschutz_button = 2131886112;
	public static final int abo_last_issue_date = 2131886113;
	public static final int abo_open_button = 2131886114;
	public static final int abo_preview_button = 2131886115;
	public static final int abo_processing_message = 2131886116;
	public static final int abo_processing_title = 2131886117;
	public static final int abo_restore_comlpeted = 2131886118;
	public static final int abo_restore_failed = 2131886119;
	public static final int abo_restore_progress_text = 2131886120;
	/**
	 * After 2131886121 the next declared value is 2131886127. Ids 2131886122 to 2131886126 are
	 * neither declared inline nor assigned in the static block below.
	 */
	public static final int abovRestoreTaskProgress = 2131886121;
	public static final int adjust_environment_setting = 2131886127;
	public static final int aktualisierte_ausgabe = 2131886129;
	public static final int all_time_spans = 2131886130;
	public static final int androidx_startup = 2131886131;
	public static final int appInitTimeoutPopupExitOpt = 2131886132;
	public static final int appInitTimeoutPopupMsg = 2131886133;
	public static final int appInitTimeoutPopupWaitOpt = 2131886134;
	public static final int appLoadedFromCache = 2131886135;
	public static final int appLoadingError = 2131886136;
	public static final int appLoadingErrorNoAmazonEnv = 2131886137;
	/**
	 * Inline constant 2131886138, directly followed by app_loading at 2131886139. The blank
	 * app_name gets the next value, 2131886140, from the static block.
	 */
	public static final int appRev = 2131886138;
	public static final int app_loading = 2131886139;
	/**
	 * Assigned 2131886140 in the static block, closing the hole between app_loading (2131886139)
	 * and appbar_scrolling_view_behavior (2131886141).
	 */
	public static final int app_name;
	public static final int appbar_scrolling_view_behavior = 2131886141;
	public static final int archDeleteTaskRunning = 2131886142;
	public static final int archiveDeleteConfirmMsg = 2131886143;
	public static final int article_content_url = 2131886144;
	/**
	 * The five autoDownload fields from here through autoDownloadNotifyDownloading are blank
	 * finals, filled with 2131886145 to 2131886149 in the static block. The two NoProperNetwork
	 * fields that follow are inline at 2131886150 and 2131886151. One group of related keys can
	 * therefore mix both forms.
	 */
	public static final int autoDownloadNotificationChannelDescription;
	public static final int autoDownloadNotificationChannelName;
	public static final int autoDownloadNotifyDownloadFailed;
	public static final int autoDownloadNotifyDownloadSuccess;
	public static final int autoDownloadNotifyDownloading;
	public static final int autoDownloadNotifyInitFailedNoProperNetwork = 2131886150;
	public static final int autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly = 2131886151;
	/**
	 * Assigned 2131886152 in the static block, the value between
	 * autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly (2131886151) and
	 * auto_download_notification_channel_id (2131886153).
	 */
	public static final int autoDownloadNotifyInitializing;
	public static final int auto_download_notification_channel_id = 2131886153;
	public static final int back = 2131886154;
	public static final int bookmarkBtnText = 2131886159;
	public static final int bookmarks = 2131886160;
	public static final int bookmarks2PagesNumberTextFormat = 2131886161;
	public static final int bookmarksPageNumberTextFormat = 2131886162;
	public static final int bottom_sheet_behavior = 2131886163;
	/**
	 * browser_error and the two buyProductDeeplink fields are blank finals assigned 2131886164,
	 * 2131886165 and 2131886166 in the static block. They sit between bottom_sheet_behavior
	 * (2131886163) and character_counter_content_description (2131886169).
	 */
	public static final int browser_error;
	public static final int buyProductDeeplinkPurchaseSuccessMsgText;
	public static final int buyProductDeeplinkPurchaseSuccessMsgTitle;
	public static final int character_counter_content_description = 2131886169;
	public static final int character_counter_pattern = 2131886170;
	public static final int close = 2131886171;
	/**
	 * The common_google_play_services run is inline and consecutive from 2131886197 to 2131886211.
	 * Values between close (2131886171) and 2131886197 are not declared in this class.
	 */
	public static final int common_google_play_services_enable_button = 2131886197;
	public static final int common_google_play_services_enable_text = 2131886198;
	public static final int common_google_play_services_enable_title = 2131886199;
	public static final int common_google_play_services_install_button = 2131886200;
	public static final int common_google_play_services_install_text = 2131886201;
	public static final int common_google_play_services_install_title = 2131886202;
	public static final int common_google_play_services_notification_channel_name = 2131886203;
	public static final int common_google_play_services_notification_ticker = 2131886204;
	public static final int common_google_play_services_unknown_issue = 2131886205;
	public static final int common_google_play_services_unsupported_text = 2131886206;
	public static final int common_google_play_services_update_button = 2131886207;
	public static final int common_google_play_services_update_text = 2131886208;
	public static final int common_google_play_services_update_title = 2131886209;
	public static final int common_google_play_services_updating_text = 2131886210;
	public static final int common_google_play_services_wear_update_text = 2131886211;
	public static final int common_open_on_phone = 2131886212;
	public static final int common_signin_button_text = 2131886213;
	public static final int common_signin_button_text_long = 2131886214;
	/**
	 * Both couponDeeplink fields are blank finals assigned 2131886218 and 2131886219 in the static
	 * block. They precede the inline couponInappMsgDateFormat at 2131886220.
	 */
	public static final int couponDeeplinkRedeemSuccessMsgText;
	public static final int couponDeeplinkRedeemSuccessMsgTitle;
	public static final int couponInappMsgDateFormat = 2131886220;
	public static final int couponInappMsgFirstPdfPlaceFormat = 2131886221;
	public static final int couponInappMsgFirstSingleIssueFormat = 2131886222;
	public static final int couponInappMsgPdfPlaceFormat = 2131886223;
	public static final int couponInappMsgSingleIssueFormat = 2131886224;
	public static final int crashServerDefaultUrl = 2131886225;
	public static final int crash_dialog_ok_toast = 2131886226;
	public static final int crash_dialog_text = 2131886227;
	public static final int crash_dialog_title = 2131886228;
	public static final int default_notification_channel_id = 2131886234;
	/**
	 * Assigned 2131886235 in the static block, while its neighbour default_notification_channel_id
	 * is inline at 2131886234. Code comparing or switching on the pair cannot treat them alike.
	 */
	public static final int default_notification_channel_name;
	public static final int delete = 2131886237;
	public static final int deleteComfirmText = 2131886238;
	public static final int deleteProgressText = 2131886239;
	public static final int document_download_info = 2131886240;
	public static final int document_download_wifi_only = 2131886241;
	public static final int dossiers_channel_name = 2131886242;
	public static final int dossiers_channel_url = 2131886243;
	public static final int download = 2131886244;
	public static final int edit = 2131886245;
	/**
	 * The long form is a blank final set to 2131886246 in the static block, but eol_messageShort
	 * below is an inline constant at 2131886247. hello_message/hello_messageShort and
	 * update_message/update_messageShort follow the same split.
	 */
	public static final int eol_message;
	public static final int eol_messageShort = 2131886247;
	public static final int errorConnectionFailed = 2131886248;
	public static final int errorLoadingAppNoNetwork = 2131886249;
	public static final int exit = 2131886250;
	public static final int fab_transformation_scrim_behavior = 2131886303;
	public static final int fab_transformation_sheet_behavior = 2131886304;
	public static final int failedConnectingWithStore = 2131886306;
	public static final int fcm_fallback_notification_channel_label = 2131886310;
	public static final int feedbackBodyTemplate = 2131886312;
	public static final int feedbackEmptyField = 2131886313;
	public static final int feedbackSubject = 2131886317;
	public static final int feedback_choose_app = 2131886320;
	public static final int feedback_content_1 = 2131886322;
	public static final int feedback_gutshein = 2131886326;
	public static final int feedback_itunes_abo = 2131886329;
	public static final int feedback_printabo = 2131886331;
	public static final int feedback_probe_abo = 2131886332;
	public static final int feedback_subject = 2131886333;
	public static final int freeIssuePrice = 2131886338;
	public static final int fullAppVersionFormat = 2131886341;
	public static final int galleries_channel_name = 2131886342;
	public static final int galleries_channel_url = 2131886343;
	public static final int gallery_content_url = 2131886344;
	public static final int gallery_title = 2131886345;
	public static final int generate_pin_processing = 2131886347;
	public static final int generate_pin_processing_message = 2131886348;
	public static final int gutschein_code = 2131886353;
	public static final int gutschein_code_completed = 2131886354;
	public static final int gutschein_code_failed = 2131886355;
	public static final int gutschein_code_failed_not_valid_yet = 2131886356;
	public static final int gutschein_code_failed_too_short = 2131886357;
	public static final int gutschein_code_info = 2131886358;
	/**
	 * Assigned 2131886360 in the static block, one below the inline hello_messageShort at
	 * 2131886361.
	 */
	public static final int hello_message;
	public static final int hello_messageShort = 2131886361;
	public static final int hello_message_settings_button = 2131886362;
	public static final int hide_bottom_view_on_scroll_behavior = 2131886365;
	public static final int home = 2131886366;
	public static final int html_reader_page_loading = 2131886383;
	public static final int iivhDownloadSizeFormat = 2131886384;
	public static final int inAppMsgCancelTxt = 2131886386;
	public static final int inAppMsgEolTxt = 2131886387;
	public static final int inAppMsgHelloTxt = 2131886388;
	public static final int inAppMsgUpdateTxt = 2131886389;
	public static final int inapp_message_settings_button = 2131886390;
	public static final int index = 2131886391;
	public static final int info_datenschutz_button = 2131886392;
	public static final int info_faq_button = 2131886393;
	public static final int info_feedback_button = 2131886394;
	public static final int info_impressum_button = 2131886395;
	/**
	 * Blank final assigned 2131886396 in the static block, between info_impressum_button
	 * (2131886395) and issueDateFormat (2131886397).
	 */
	public static final int interactiveObjectActivationHint;
	public static final int issueDateFormat = 2131886397;
	public static final int issueUpdatePopupCancelAction = 2131886398;
	public static final int issueUpdatePopupReadOldAction = 2131886399;
	public static final int issueUpdatePopupTitle = 2131886400;
	public static final int issueUpdatePopupUpdateAction = 2131886401;
	public static final int libraryIssueDateFormat = 2131886403;
	public static final int libraryIssueTextFormat = 2131886404;
	public static final int licensesDialogHeaderText = 2131886406;
	public static final int licensesOptText = 2131886407;
	public static final int loading = 2131886408;
	public static final int lowMemoryWarning = 2131886412;
	/**
	 * The eight main*NotificationChannel fields through mainSingleNotificationChannelName are
	 * blank finals. The static block assigns them the consecutive values 2131886413 to 2131886420,
	 * in the same order they are declared here.
	 */
	public static final int mainMultipleNotificationChannelDescription;
	public static final int mainMultipleNotificationChannelName;
	public static final int mainMultipleSilentNotificationChannelDescription;
	public static final int mainMultipleSilentNotificationChannelName;
	public static final int mainSilentNotificationChannelDescription;
	public static final int mainSilentNotificationChannelName;
	public static final int mainSingleNotificationChannelDescription;
	public static final int mainSingleNotificationChannelName;
	public static final int more_news_on_website = 2131886423;
	public static final int more_news_website_url = 2131886424;
	public static final int mtrl_chip_close_icon_content_description = 2131886425;
	public static final int networkError = 2131886427;
	public static final int networkErrorTryAgain = 2131886428;
	public static final int news_title_category = 2131886431;
	public static final int news_title_empty = 2131886432;
	/**
	 * Like ok and yes further down, this field is assigned in the static block, here 2131886434.
	 * Names are case-sensitive, so ok (2131886454) and OK (2131886083) are separate fields with
	 * different ids.
	 */
	public static final int no;
	public static final int noEmailAppFound;
	public static final int no_active_abo_info = 2131886436;
	public static final int no_images_gallery = 2131886437;
	public static final int no_internet_connection = 2131886438;
	public static final int no_items_gallery = 2131886439;
	public static final int no_items_news = 2131886440;
	/**
	 * The five notificationPolicyDialog fields are blank finals set to 2131886442 through
	 * 2131886446 in the static block.
	 */
	public static final int notificationPolicyDialogBtnNegative;
	public static final int notificationPolicyDialogBtnPositive;
	public static final int notificationPolicyDialogBtnRemind;
	public static final int notificationPolicyDialogMessage;
	public static final int notificationPolicyDialogTitle;
	/**
	 * Distinct from OK above despite the same letters; this one is assigned 2131886454 in the
	 * static block.
	 */
	public static final int ok;
	public static final int open = 2131886455;
	public static final int options = 2131886456;
	public static final int p4pLibRev = 2131886457;
	public static final int p4p_tmgs_add_first_tm_text1 = 2131886458;
	public static final int p4p_tmgs_add_first_tm_text2 = 2131886459;
	public static final int p4p_tmgs_adding_tm_info1 = 2131886460;
	public static final int p4p_tmgs_adding_tm_info2 = 2131886461;
	public static final int p4p_tmgs_all_issues = 2131886462;
	public static final int p4p_tmgs_bm_delete_confirm_msg = 2131886463;
	/**
	 * The only p4p_tmgs field without an inline value; it receives 2131886464 in the static block.
	 * Its neighbours p4p_tmgs_bm_delete_confirm_msg (2131886463) and p4p_tmgs_bought_issues
	 * (2131886465) are inline constants.
	 */
	public static final int p4p_tmgs_bm_pagenumber_prefix;
	public static final int p4p_tmgs_bought_issues = 2131886465;
	public static final int p4p_tmgs_buy_issue_mark = 2131886466;
	public static final int p4p_tmgs_cancel = 2131886467;
	public static final int p4p_tmgs_date_opt_1month = 2131886468;
	public static final int p4p_tmgs_date_opt_1week = 2131886469;
	public static final int p4p_tmgs_date_opt_1year = 2131886470;
	public static final int p4p_tmgs_date_opt_all = 2131886471;
	public static final int p4p_tmgs_date_opt_today = 2131886472;
	public static final int p4p_tmgs_date_opt_xdays = 2131886473;
	public static final int p4p_tmgs_date_opt_xmonths = 2131886474;
	public static final int p4p_tmgs_date_opt_xweeks = 2131886475;
	public static final int p4p_tmgs_date_opt_xyears = 2131886476;
	public static final int p4p_tmgs_date_opt_yesterday = 2131886477;
	public static final int p4p_tmgs_displaying_other_bookmarks_results1 = 2131886478;
	public static final int p4p_tmgs_displaying_other_bookmarks_results2 = 2131886479;
	public static final int p4p_tmgs_displaying_other_results1 = 2131886480;
	public static final int p4p_tmgs_displaying_other_results2 = 2131886481;
	public static final int p4p_tmgs_downloaded_issues = 2131886482;
	public static final int p4p_tmgs_filter_btn_date = 2131886483;
	public static final int p4p_tmgs_filter_btn_delete = 2131886484;
	public static final int p4p_tmgs_filter_btn_issue = 2131886485;
	public static final int p4p_tmgs_filter_btn_options = 2131886486;
	public static final int p4p_tmgs_headers_only_switch_text = 2131886487;
	public static final int p4p_tmgs_issues_type_all_issues = 2131886488;
	public static final int p4p_tmgs_issues_type_html_issues = 2131886489;
	public static final int p4p_tmgs_issues_type_pdf_issues = 2131886490;
	public static final int p4p_tmgs_item_date_format = 2131886491;
	public static final int p4p_tmgs_no_results_tip = 2131886492;
	public static final int p4p_tmgs_no_tm_results1 = 2131886493;
	public static final int p4p_tmgs_no_tm_results2 = 2131886494;
	public static final int p4p_tmgs_search_back = 2131886495;
	public static final int p4p_tmgs_search_hint = 2131886496;
	public static final int p4p_tmgs_search_info = 2131886497;
	public static final int p4p_tmgs_search_info_desc1 = 2131886498;
	public static final int p4p_tmgs_search_info_desc2 = 2131886499;
	public static final int p4p_tmgs_search_info_title = 2131886500;
	public static final int p4p_tmgs_select_all_issues = 2131886501;
	public static final int p4p_tmgs_separator_date_format = 2131886502;
	public static final int p4p_tmgs_set_topic_switch_text = 2131886503;
	public static final int p4p_tmgs_topicmonitor_search_hint = 2131886504;
	public static final int p4p_tmgs_unselect_all_issues = 2131886505;
	/**
	 * Every p4pstorage field from here to p4pstorageUnmountedCloseTheApp is a blank final except
	 * p4pstorageChooseOptionScreenDescription. The static block assigns them 2131886506 through
	 * 2131886536, skipping only 2131886511.
	 */
	public static final int p4pstorageCanceledDialogTitle;
	public static final int p4pstorageChooseMigrationMode;
	public static final int p4pstorageChooseMigrationModeDescription;
	public static final int p4pstorageChooseOptionScreenApply;
	public static final int p4pstorageChooseOptionScreenCancel;
	/**
	 * The single inline constant in the p4pstorage group, holding 2131886511. The static block
	 * therefore jumps from 2131886510 to 2131886512 when it fills the surrounding fields.
	 */
	public static final int p4pstorageChooseOptionScreenDescription = 2131886511;
	public static final int p4pstorageChooseOptionScreenTitle;
	public static final int p4pstorageExternalSdcardName;
	public static final int p4pstorageInternalSdcardName;
	public static final int p4pstorageMainStorageUnmountedCannotUseTheApp;
	public static final int p4pstorageMigrationCANCELED_CLEAN;
	public static final int p4pstorageMigrationCANCELED_DIRTY;
	public static final int p4pstorageMigrationCancelOpt;
	public static final int p4pstorageMigrationDELETE_OK;
	public static final int p4pstorageMigrationDeleteDataOpt;
	public static final int p4pstorageMigrationFailedDialogTitle;
	public static final int p4pstorageMigrationLEAVE_OK;
	public static final int p4pstorageMigrationLeaveDataOpt;
	public static final int p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
	public static final int p4pstorageMigrationMOVE_OK;
	public static final int p4pstorageMigrationMoveDataOpt;
	public static final int p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED;
	public static final int p4pstorageMigrationProgressFile;
	public static final int p4pstorageMigrationScreenTitle;
	public static final int p4pstorageMigrationStepCopyingFiles;
	public static final int p4pstorageMigrationStepDelete;
	public static final int p4pstorageMigrationStepPrepare;
	public static final int p4pstoragePrimaryStorageUnmountedCannotUseTheApp;
	public static final int p4pstorageSuccessDialogTitle;
	public static final int p4pstorageUnmountedChangeStorage;
	public static final int p4pstorageUnmountedCloseTheApp;
	public static final int password_toggle_content_description = 2131886537;
	public static final int path_password_eye = 2131886538;
	public static final int path_password_eye_mask_strike_through = 2131886539;
	public static final int path_password_eye_mask_visible = 2131886540;
	public static final int path_password_strike_through = 2131886541;
	/**
	 * This field and the welritecDebug run after it are declared out of alphabetical order,
	 * between path_password_strike_through and pdfLandscape50zoom. Their values 2131886551 to
	 * 2131886570 still climb with position, so the file follows value order here rather than name
	 * order.
	 */
	public static final int welritecDebugBundle = 2131886551;
	/**
	 * Debug-related fields from this class are mixed across both forms. Some, like
	 * welritecDebugBundle, are inline constants, while others, like this one, are assigned in the
	 * static block. Consumers cannot assume a whole group shares one form.
	 */
	public static final int welritecDebugBundleFormat;
	/**
	 * Inline at 2131886553, sandwiched between welritecDebugBundleFormat (2131886552) and
	 * welritecDebugConsumeAllProducts (2131886554), which are both assigned in the static block.
	 */
	public static final int welritecDebugClearAllButton = 2131886553;
	public static final int welritecDebugConsumeAllProducts;
	public static final int welritecDebugConsumeButton = 2131886555;
	public static final int welritecDebugConsumeProduct;
	public static final int welritecDebugDate = 2131886557;
	public static final int welritecDebugDocument = 2131886558;
	public static final int welritecDebugDocumentFormat;
	public static final int welritecDebugGroup = 2131886560;
	public static final int welritecDebugGroupFormat;
	public static final int welritecDebugInfo = 2131886562;
	public static final int welritecDebugInfoButton = 2131886563;
	public static final int welritecDebugInfoFormat;
	public static final int welritecDebugInfoPopup;
	public static final int welritecDebugNoItems = 2131886566;
	public static final int welritecDebugOriginalStoreProductId = 2131886567;
	public static final int welritecDebugProductId = 2131886568;
	public static final int welritecDebugTitle = 2131886569;
	public static final int welritecDebugTransactionId = 2131886570;
	/**
	 * The pdf fields resume the value sequence at 2131886571, directly after
	 * welritecDebugTransactionId (2131886570).
	 */
	public static final int pdfLandscape50zoom = 2131886571;
	public static final int pdfLoading = 2131886572;
	public static final int pdfPortrait50zoom = 2131886573;
	/**
	 * The four pdfPreviewMode fields are blank finals assigned 2131886574 through 2131886577 in
	 * the static block.
	 */
	public static final int pdfPreviewModeBuyOpt;
	public static final int pdfPreviewModeNoThanksOpt;
	public static final int pdfPreviewModePopupMsg;
	public static final int pdfPreviewModePopupTitle;
	/**
	 * pdf_bookmark_added and pdf_bookmark_adding are assigned 2131886578 and 2131886579 in the
	 * static block, just before the inline pdf_cutFinalClose at 2131886580.
	 */
	public static final int pdf_bookmark_added;
	public static final int pdf_bookmark_adding;
	public static final int pdf_cutFinalClose = 2131886580;
	public static final int pdf_cutFinalCopyShareOpt = 2131886581;
	public static final int pdf_cutFinalToBookmarks = 2131886582;
	/**
	 * Both page-format keys, this one and pdf_singlePageFormat, are blank finals, with 2131886583
	 * and 2131886595 assigned in the static block.
	 */
	public static final int pdf_doublePageFormat;
	public static final int pdf_firstPage = 2131886584;
	public static final int pdf_generating_page_to_share;
	public static final int pdf_html5_browser_error = 2131886586;
	public static final int pdf_html5_unknown_browser_error = 2131886587;
	public static final int pdf_lastPage = 2131886588;
	/**
	 * pdf_pick_video_player, pdf_share_choose_app and pdf_share_document_cut_name are assigned
	 * 2131886589, 2131886590 and 2131886591 in the static block. pdf_share_document_name after
	 * them is inline at 2131886592.
	 */
	public static final int pdf_pick_video_player;
	public static final int pdf_share_choose_app;
	public static final int pdf_share_document_cut_name;
	public static final int pdf_share_document_name = 2131886592;
	public static final int pdf_share_page_by_email = 2131886593;
	public static final int pdf_share_page_email_subject = 2131886594;
	public static final int pdf_singlePageFormat;
	/**
	 * Both text-search fields are blank finals given 2131886596 and 2131886597 in the static
	 * block.
	 */
	public static final int pdf_text_search_item_scanning;
	public static final int pdf_text_search_scanning_completed;
	public static final int pin_page_format = 2131886599;
	public static final int pinboardAddedMsg = 2131886600;
	public static final int pinboardDeleteConfirmMsg = 2131886601;
	public static final int pinboardDeleteTaskRunning = 2131886602;
	public static final int pinboardIssueDateFormat = 2131886603;
	public static final int pinboardIssueTextFormat = 2131886604;
	public static final int pinboardSetTask = 2131886605;
	/**
	 * After pinboardSetTask (2131886605) the next declared value is 2131886622, leaving 2131886606
	 * to 2131886621 unused by this class.
	 */
	public static final int printGeneratingPage = 2131886622;
	public static final int printabo_CH = 2131886623;
	public static final int printabo_DE = 2131886624;
	public static final int printabo_PLZ = 2131886625;
	public static final int printabo_completed = 2131886626;
	public static final int printabo_failed = 2131886627;
	public static final int printabo_failed_too_short = 2131886628;
	public static final int printabo_info = 2131886629;
	public static final int probeabo_failed = 2131886630;
	public static final int product_abo_month = 2131886631;
	public static final int product_abo_xdays = 2131886632;
	public static final int product_abo_xmonths = 2131886633;
	public static final int product_abo_year = 2131886634;
	public static final int product_probeabo_day = 2131886635;
	public static final int product_probeabo_days = 2131886636;
	public static final int product_singlepurchase = 2131886637;
	public static final int push_default_msg_new_issue_available = 2131886642;
	public static final int push_info = 2131886643;
	public static final int push_setting_info = 2131886644;
	public static final int push_title = 2131886645;
	public static final int ratePopupLater = 2131886648;
	public static final int ratePopupMsg = 2131886649;
	public static final int ratePopupNever = 2131886650;
	public static final int ratePopupRate = 2131886651;
	public static final int ratePopupTitle = 2131886652;
	public static final int ratingDialog1No = 2131886661;
	public static final int ratingDialog1Title = 2131886662;
	public static final int ratingDialog1Yes = 2131886663;
	public static final int ratingDialog2Msg = 2131886664;
	public static final int ratingDialog2Title = 2131886665;
	public static final int ratingDialog3Msg = 2131886666;
	public static final int ratingDialog3No = 2131886667;
	public static final int ratingDialog3Title = 2131886668;
	public static final int ratingDialog3Yes = 2131886669;
	public static final int ratingDialogNoBtnLabel = 2131886670;
	public static final int ratingDialogRateBtnLabel = 2131886671;
	public static final int ratingDialogRemindBtnLabel = 2131886672;
	public static final int saveAppIdMailBody = 2131886692;
	public static final int saveAppIdMailSubject = 2131886693;
	public static final int saveAppIdPopupMsg = 2131886694;
	public static final int saveAppIdPopupSaveBtn = 2131886695;
	public static final int saveAppIdPopupTitle = 2131886696;
	public static final int search_menu_title = 2131886697;
	public static final int send_button = 2131886699;
	public static final int settAppIdAllDevicesUnregister = 2131886700;
	public static final int settAppIdDeviceRegister = 2131886701;
	public static final int settAppIdDeviceRegisterFailed = 2131886702;
	public static final int settAppIdDeviceRegisterSuccess = 2131886703;
	public static final int settAppIdDeviceUnregister = 2131886704;
	public static final int settAppIdEditHint = 2131886705;
	public static final int settAppIdEnterId = 2131886706;
	public static final int settAppIdEnterIdInvalid = 2131886707;
	public static final int settAppIdEnterIdTooShort = 2131886708;
	public static final int settAppIdForgotIdBtn = 2131886709;
	public static final int settAppIdOldIdVerifyBtn = 2131886710;
	public static final int settAppIdOpt = 2131886711;
	public static final int settAppIdSendByMail = 2131886712;
	public static final int settAppIdSendByMailBody = 2131886713;
	public static final int settAppIdSendByMailSubject = 2131886714;
	public static final int settAppIdSureUnregisterAllDevices = 2131886715;
	public static final int settAppIdSureUnregisterDevice = 2131886716;
	public static final int settAppIdUnregisterAllDevicesFailed = 2131886717;
	public static final int settAppIdUnregisterAllDevicesSuccess = 2131886718;
	public static final int settAppIdUnregisterDeviceFailed = 2131886719;
	public static final int settAppIdUnregisterDeviceSuccess = 2131886720;
	public static final int settings_allabos_abo_code = 2131886722;
	public static final int settings_allabos_button = 2131886723;
	public static final int settings_allabos_gutschein_code = 2131886724;
	public static final int settings_allabos_itunes_abo = 2131886725;
	public static final int settings_allabos_probe_abo = 2131886726;
	public static final int settings_allabos_single_purchase = 2131886727;
	public static final int settings_allabos_vaild_to = 2131886728;
	public static final int settings_allabos_vaild_when = 2131886729;
	public static final int settings_download_button = 2131886730;
	public static final int settings_gutschein_button = 2131886731;
	public static final int settings_printabo_button = 2131886732;
	public static final int settings_push_button = 2131886733;
	public static final int settings_restore_button = 2131886734;
	public static final int shareDialogTitle = 2131886735;
	public static final int sharePrintName = 2131886736;
	public static final int shareSimpleHtmlFormat = 2131886737;
	/**
	 * Assigned 2131886739 in the static block; the next field, share_mail_content, is inline at
	 * 2131886740.
	 */
	public static final int share_mail_choose_app;
	public static final int share_mail_content = 2131886740;
	public static final int share_mail_error = 2131886741;
	public static final int share_mail_error_message = 2131886742;
	public static final int share_mail_processing = 2131886743;
	public static final int share_mail_processing_message = 2131886744;
	public static final int share_mail_subject = 2131886745;
	public static final int shared_gallery_subject = 2131886746;
	public static final int shared_gallery_text = 2131886747;
	public static final int shared_news_title = 2131886748;
	public static final int show_hello_msgs = 2131886749;
	public static final int show_inapp_msgs = 2131886750;
	public static final int status_bar_notification_info_overflow = 2131886751;
	public static final int tabbar_home_button = 2131886754;
	public static final int tabbar_info_button = 2131886755;
	public static final int tabbar_library_button = 2131886756;
	public static final int tabbar_pinboard_button = 2131886757;
	public static final int tabbar_settings_button = 2131886758;
	public static final int test_feedback_msg = 2131886760;
	public static final int test_feedback_subject = 2131886761;
	public static final int texts_language = 2131886764;
	public static final int time_range = 2131886765;
	public static final int title_activity_start = 2131886767;
	public static final int title_activity_start_simple = 2131886768;
	/**
	 * The three uiLibRefreshableListHeader fields are blank finals assigned 2131886770, 2131886771
	 * and 2131886772 in the static block.
	 */
	public static final int uiLibRefreshableListHeaderLoadingTxt;
	public static final int uiLibRefreshableListHeaderReleaseTxt;
	public static final int uiLibRefreshableListHeaderTxt;
	public static final int unbookmarkBtnText = 2131886773;
	/**
	 * Assigned 2131886774 in the static block. It is separate from browser_error (2131886164) and
	 * from pdf_html5_unknown_browser_error (2131886587).
	 */
	public static final int unknown_browser_error;
	public static final int updateIssuePopupMessage = 2131886775;
	/**
	 * Assigned 2131886776 in the static block, one below the inline update_messageShort at
	 * 2131886777.
	 */
	public static final int update_message;
	public static final int update_messageShort = 2131886777;
	public static final int wemf_url = 2131886787;
	public static final int wiederholen = 2131886788;
	/**
	 * The last declared field, assigned 2131886789 in the static block; it is the highest value in
	 * the class.
	 */
	public static final int yes;

	/**
	 * Runs once, when the class is first initialized, and only stores literals, so it cannot
	 * throw. Java requires each blank final declared above to be assigned here exactly once.
	 * Leaving one out, or assigning one twice, fails compilation.
	 */
	static
	{
		// Assignments follow field declaration order, so a missing or misplaced id is easy to spot
		// against the list above. Each assigned value fills a gap left by the inline constants
		// next to that field.
		OK = 2131886083;
		app_name = 2131886140;
		autoDownloadNotificationChannelDescription = 2131886145;
		autoDownloadNotificationChannelName = 2131886146;
		autoDownloadNotifyDownloadFailed = 2131886147;
		autoDownloadNotifyDownloadSuccess = 2131886148;
		autoDownloadNotifyDownloading = 2131886149;
		autoDownloadNotifyInitializing = 2131886152;
		browser_error = 2131886164;
		buyProductDeeplinkPurchaseSuccessMsgText = 2131886165;
		buyProductDeeplinkPurchaseSuccessMsgTitle = 2131886166;
		couponDeeplinkRedeemSuccessMsgText = 2131886218;
		couponDeeplinkRedeemSuccessMsgTitle = 2131886219;
		default_notification_channel_name = 2131886235;
		eol_message = 2131886246;
		hello_message = 2131886360;
		interactiveObjectActivationHint = 2131886396;
		mainMultipleNotificationChannelDescription = 2131886413;
		mainMultipleNotificationChannelName = 2131886414;
		mainMultipleSilentNotificationChannelDescription = 2131886415;
		mainMultipleSilentNotificationChannelName = 2131886416;
		mainSilentNotificationChannelDescription = 2131886417;
		mainSilentNotificationChannelName = 2131886418;
		mainSingleNotificationChannelDescription = 2131886419;
		mainSingleNotificationChannelName = 2131886420;
		// Assigns no, noEmailAppFound and then ok. Consumers that read these three fields trigger
		// this block the first time any such field is accessed.
		no = 2131886434;
		noEmailAppFound = 2131886435;
		notificationPolicyDialogBtnNegative = 2131886442;
		notificationPolicyDialogBtnPositive = 2131886443;
		notificationPolicyDialogBtnRemind = 2131886444;
		notificationPolicyDialogMessage = 2131886445;
		notificationPolicyDialogTitle = 2131886446;
		ok = 2131886454;
		p4p_tmgs_bm_pagenumber_prefix = 2131886464;
		// The p4pstorage assignments run from 2131886506 to 2131886536 and skip 2131886511, which
		// p4pstorageChooseOptionScreenDescription already holds inline.
		p4pstorageCanceledDialogTitle = 2131886506;
		p4pstorageChooseMigrationMode = 2131886507;
		p4pstorageChooseMigrationModeDescription = 2131886508;
		p4pstorageChooseOptionScreenApply = 2131886509;
		p4pstorageChooseOptionScreenCancel = 2131886510;
		p4pstorageChooseOptionScreenTitle = 2131886512;
		p4pstorageExternalSdcardName = 2131886513;
		p4pstorageInternalSdcardName = 2131886514;
		p4pstorageMainStorageUnmountedCannotUseTheApp = 2131886515;
		p4pstorageMigrationCANCELED_CLEAN = 2131886516;
		p4pstorageMigrationCANCELED_DIRTY = 2131886517;
		p4pstorageMigrationCancelOpt = 2131886518;
		p4pstorageMigrationDELETE_OK = 2131886519;
		p4pstorageMigrationDeleteDataOpt = 2131886520;
		p4pstorageMigrationFailedDialogTitle = 2131886521;
		p4pstorageMigrationLEAVE_OK = 2131886522;
		p4pstorageMigrationLeaveDataOpt = 2131886523;
		p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET = 2131886524;
		p4pstorageMigrationMOVE_OK = 2131886525;
		p4pstorageMigrationMoveDataOpt = 2131886526;
		p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED = 2131886527;
		p4pstorageMigrationProgressFile = 2131886528;
		p4pstorageMigrationScreenTitle = 2131886529;
		p4pstorageMigrationStepCopyingFiles = 2131886530;
		p4pstorageMigrationStepDelete = 2131886531;
		p4pstorageMigrationStepPrepare = 2131886532;
		p4pstoragePrimaryStorageUnmountedCannotUseTheApp = 2131886533;
		p4pstorageSuccessDialogTitle = 2131886534;
		p4pstorageUnmountedChangeStorage = 2131886535;
		p4pstorageUnmountedCloseTheApp = 2131886536;
		// Only the seven welritecDebug fields declared blank get values here. The other
		// welritecDebug fields are inline constants whose values interleave with these, for
		// example 2131886553 between 2131886552 and 2131886554.
		welritecDebugBundleFormat = 2131886552;
		welritecDebugConsumeAllProducts = 2131886554;
		welritecDebugConsumeProduct = 2131886556;
		welritecDebugDocumentFormat = 2131886559;
		welritecDebugGroupFormat = 2131886561;
		welritecDebugInfoFormat = 2131886564;
		welritecDebugInfoPopup = 2131886565;
		// Assigns the pdf blank finals in declaration order from 2131886574 to 2131886597,
		// skipping values already used by the inline pdf fields.
		pdfPreviewModeBuyOpt = 2131886574;
		pdfPreviewModeNoThanksOpt = 2131886575;
		pdfPreviewModePopupMsg = 2131886576;
		pdfPreviewModePopupTitle = 2131886577;
		pdf_bookmark_added = 2131886578;
		pdf_bookmark_adding = 2131886579;
		pdf_doublePageFormat = 2131886583;
		pdf_generating_page_to_share = 2131886585;
		pdf_pick_video_player = 2131886589;
		pdf_share_choose_app = 2131886590;
		pdf_share_document_cut_name = 2131886591;
		pdf_singlePageFormat = 2131886595;
		pdf_text_search_item_scanning = 2131886596;
		pdf_text_search_scanning_completed = 2131886597;
		share_mail_choose_app = 2131886739;
		uiLibRefreshableListHeaderLoadingTxt = 2131886770;
		uiLibRefreshableListHeaderReleaseTxt = 2131886771;
		uiLibRefreshableListHeaderTxt = 2131886772;
		unknown_browser_error = 2131886774;
		update_message = 2131886776;
		// The final assignment. Moving any value from this block to its field declaration would
		// turn that field into a compile-time constant. Classes compiled earlier would then keep
		// the copied number until they are rebuilt.
		yes = 2131886789;
	}
}
