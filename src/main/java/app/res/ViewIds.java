/*
 * Holds a flat table of public static final int ids under readable names, with no methods and no
 * mutable state. Most fields get their value in their declaration, which makes them compile-time
 * constants: code that reads them has the number copied into it when it is compiled, and may use
 * them as switch case labels. The rest are blank finals that the static block at the end assigns
 * once, when the class is first initialised; they cannot serve as case labels, and readers fetch
 * them at run time. Both kinds interleave in one rising run of numbers.
 */
package app.res;

/**
 * View ids shared by the app's layouts.
 */
public final class ViewIds
{
	/**
	 * Names are listed in plain string order, so uppercase initials come first, and the values
	 * rise with that order: CloudDialog_ArrowImageView at 2131361795 through
	 * CloudDialog_ViewFlipper at 2131361798 form an unbroken run of four. Java enforces neither
	 * the ordering nor uniqueness here; two fields with the same number would still compile.
	 */
	public final static int CloudDialog_ArrowImageView = 2131361795;
	public final static int CloudDialog_ContentLayout = 2131361796;
	public final static int CloudDialog_MainLayout = 2131361797;
	public final static int CloudDialog_ViewFlipper = 2131361798;
	/**
	 * FrameLayout1 is 2131361800, two above CloudDialog_ViewFlipper's 2131361798, so no field in
	 * this class holds 2131361799.
	 */
	public final static int FrameLayout1 = 2131361800;
	/**
	 * No initialiser makes this a blank final rather than a constant variable: its number arrives
	 * only when the static block runs, and a switch case label naming it would not compile. Its
	 * 2131361801 fills the step between FrameLayout1 (2131361800) and
	 * HelloMessageDialog_ContentLayout (2131361802).
	 */
	public final static int HelloMessageDialog_CloseButton;
	public final static int HelloMessageDialog_ContentLayout = 2131361802;
	/**
	 * Blank finals and initialised fields alternate inside the HelloMessageDialog group:
	 * EOLWebView and HelloWebView get 2131361803 and 2131361804 at initialisation, between
	 * ContentLayout's constant 2131361802 and MainLayout's constant 2131361805. Moving
	 * declarations around changes no value, since each number is written out explicitly.
	 */
	public final static int HelloMessageDialog_EOLWebView;
	public final static int HelloMessageDialog_HelloWebView;
	public final static int HelloMessageDialog_MainLayout = 2131361805;
	public final static int HelloMessageDialog_TabLayout;
	public final static int HelloMessageDialog_TopLayout;
	public final static int HelloMessageDialog_UpdateWebView;
	/**
	 * None of the seven InAppMsg fields from here to InAppMsg_CloseButton has an initialiser; the
	 * static block gives them 2131361809 through 2131361815 in declaration order, stopping just
	 * below RelativeLayout1's 2131361819.
	 */
	public final static int InAppMsgTextView;
	public final static int InAppMsgToolbarBtnLeft;
	public final static int InAppMsgToolbarBtnRight;
	public final static int InAppMsgToolbarCountTxt;
	public final static int InAppMsgToolbarLayout;
	public final static int InAppMsgWebView;
	public final static int InAppMsg_CloseButton;
	/**
	 * RelativeLayout1 jumps to 2131361819, so 2131361816 to 2131361818 belong to no field;
	 * ViewPagerAdapterPosition_tag then jumps again to 2131361825.
	 */
	public final static int RelativeLayout1 = 2131361819;
	/**
	 * Despite the _tag suffix this is an int like every other field; the class treats tag-like and
	 * view-like names the same way.
	 */
	public final static int ViewPagerAdapterPosition_tag = 2131361825;
	/**
	 * Lowercase names start here because in string order every uppercase letter sorts before every
	 * lowercase one.
	 */
	public final static int accessibility_action_clickable_span = 2131361827;
	/**
	 * The numbered accessibility_custom_action fields follow string order, not numeric order, and
	 * the values track it: _0 is 2131361828, _1 is 2131361829, _10 is 2131361830. Adding an offset
	 * to _0 therefore does not reach the matching suffix: _0 plus 2 gives 2131361830, which is
	 * _10, not _2.
	 */
	public final static int accessibility_custom_action_0 = 2131361828;
	public final static int accessibility_custom_action_1 = 2131361829;
	public final static int accessibility_custom_action_10 = 2131361830;
	public final static int accessibility_custom_action_11 = 2131361831;
	public final static int accessibility_custom_action_12 = 2131361832;
	public final static int accessibility_custom_action_13 = 2131361833;
	public final static int accessibility_custom_action_14 = 2131361834;
	public final static int accessibility_custom_action_15 = 2131361835;
	public final static int accessibility_custom_action_16 = 2131361836;
	public final static int accessibility_custom_action_17 = 2131361837;
	public final static int accessibility_custom_action_18 = 2131361838;
	public final static int accessibility_custom_action_19 = 2131361839;
	/**
	 * _2 lands at 2131361840, twelve above _0's 2131361828, because _1 and the ten fields _10
	 * through _19 sit between them.
	 */
	public final static int accessibility_custom_action_2 = 2131361840;
	public final static int accessibility_custom_action_20 = 2131361841;
	public final static int accessibility_custom_action_21 = 2131361842;
	public final static int accessibility_custom_action_22 = 2131361843;
	public final static int accessibility_custom_action_23 = 2131361844;
	public final static int accessibility_custom_action_24 = 2131361845;
	public final static int accessibility_custom_action_25 = 2131361846;
	public final static int accessibility_custom_action_26 = 2131361847;
	public final static int accessibility_custom_action_27 = 2131361848;
	public final static int accessibility_custom_action_28 = 2131361849;
	public final static int accessibility_custom_action_29 = 2131361850;
	/**
	 * _3 at 2131361851 sits between _29 (2131361850) and _30 (2131361852), and _31 at 2131361853
	 * is the last two-digit suffix before _4 to _9 resume.
	 */
	public final static int accessibility_custom_action_3 = 2131361851;
	public final static int accessibility_custom_action_30 = 2131361852;
	public final static int accessibility_custom_action_31 = 2131361853;
	public final static int accessibility_custom_action_4 = 2131361854;
	public final static int accessibility_custom_action_5 = 2131361855;
	public final static int accessibility_custom_action_6 = 2131361856;
	public final static int accessibility_custom_action_7 = 2131361857;
	public final static int accessibility_custom_action_8 = 2131361858;
	/**
	 * _9 at 2131361859 closes the 32 fields with suffixes 0 to 31; action0 follows at 2131361860
	 * with no gap.
	 */
	public final static int accessibility_custom_action_9 = 2131361859;
	/**
	 * action0 is 2131361860 and action_bar is 2131361864, so the three numbers between them have
	 * no field here.
	 */
	public final static int action0 = 2131361860;
	public final static int action_bar = 2131361864;
	public final static int action_bar_activity_content = 2131361865;
	public final static int action_bar_container = 2131361866;
	public final static int action_bar_root = 2131361867;
	public final static int action_bar_spinner = 2131361868;
	public final static int action_bar_subtitle = 2131361869;
	public final static int action_bar_title = 2131361870;
	public final static int action_container = 2131361871;
	public final static int action_context_bar = 2131361872;
	public final static int action_divider = 2131361873;
	public final static int action_image = 2131361874;
	public final static int action_menu_divider = 2131361875;
	public final static int action_menu_presenter = 2131361876;
	public final static int action_mode_bar = 2131361877;
	public final static int action_mode_bar_stub = 2131361878;
	public final static int action_mode_close_button = 2131361879;
	public final static int action_text = 2131361880;
	public final static int actions = 2131361881;
	public final static int activity_chooser_view_content = 2131361882;
	public final static int add = 2131361883;
	public final static int adjust_height = 2131361885;
	public final static int adjust_width = 2131361886;
	public final static int alertTitle = 2131361889;
	/**
	 * The arch fields from archEditBtn (2131361899) to archTopLogoLayout (2131361914) are sixteen
	 * consecutive numbers, each one initialised in place.
	 */
	public final static int archEditBtn = 2131361899;
	public final static int archEditCancelBtn = 2131361900;
	public final static int archEditConfirmBtn = 2131361901;
	public final static int archGridFrame = 2131361902;
	public final static int archGridView = 2131361903;
	public final static int archItemCoverImageView = 2131361904;
	public final static int archItemCoverSizeFrame = 2131361905;
	public final static int archItemDelMarkImageView = 2131361906;
	public final static int archItemDetailsTextView = 2131361907;
	public final static int archItemFrame = 2131361908;
	public final static int archItemNewLabel = 2131361909;
	public final static int archItemOverlay = 2131361910;
	public final static int archItemProgressBar = 2131361911;
	public final static int archItemProgressText = 2131361912;
	public final static int archItemUpdateLabel = 2131361913;
	public final static int archTopLogoLayout = 2131361914;
	/**
	 * async at 2131361925 follows archTopLogoLayout's 2131361914, so ten numbers in between have
	 * no field in this class.
	 */
	public final static int async = 2131361925;
	public final static int auto = 2131361926;
	public final static int batTopBarBackButton = 2131361934;
	public final static int batTopBarLayout = 2131361935;
	public final static int batTopBarTitleTextView = 2131361936;
	public final static int blocking = 2131361940;
	public final static int bmarkItemIssueText = 2131361941;
	public final static int bmarkPageText = 2131361942;
	public final static int bookmarks = 2131361943;
	public final static int bottom = 2131361944;
	public final static int bullet = 2131361959;
	public final static int buttonPanel = 2131361961;
	public final static int cancel_action = 2131361971;
	public final static int center = 2131361976;
	public final static int checkbox = 2131361982;
	public final static int checked = 2131361983;
	public final static int chronometer = 2131361984;
	public final static int closeBtn = 2131361988;
	public final static int container = 2131362006;
	public final static int content = 2131362007;
	public final static int contentPanel = 2131362008;
	public final static int coordinator = 2131362011;
	public final static int coverContainer = 2131362013;
	public final static int covers = 2131362014;
	public final static int custom = 2131362016;
	public final static int customPanel = 2131362017;
	public final static int dark = 2131362018;
	/**
	 * Only three fields in the debugWelritec groups carry a value in place, the ones ending in
	 * Layout. GroupLayout's 2131362031 is followed by GroupTextView's 2131362032 from the static
	 * block, and every other name down to debugWelritec_RecyclerView is blank.
	 */
	public final static int debugWelritecItem_BundleLayout = 2131362025;
	public final static int debugWelritecItem_BundleTextView;
	public final static int debugWelritecItem_ConsumeButton;
	public final static int debugWelritecItem_DateTextView;
	public final static int debugWelritecItem_DocumentLayout = 2131362029;
	public final static int debugWelritecItem_DocumentTextView;
	public final static int debugWelritecItem_GroupLayout = 2131362031;
	public final static int debugWelritecItem_GroupTextView;
	public final static int debugWelritecItem_InfoTextView;
	public final static int debugWelritecItem_OriginalProductId;
	public final static int debugWelritecItem_ProductIdTextView;
	public final static int debugWelritecItem_TransactionId;
	/**
	 * The debugWelritec_ fields sort after every debugWelritecItem_ field because '_' comes after
	 * 'I' in string order; their static-block values 2131362037 to 2131362041 continue directly
	 * from TransactionId's 2131362036.
	 */
	public final static int debugWelritec_ClearAllButton;
	public final static int debugWelritec_CloseButton;
	public final static int debugWelritec_EmptyView;
	public final static int debugWelritec_InfoButton;
	public final static int debugWelritec_RecyclerView;
	/**
	 * Constant initialisation resumes at 2131362045, so 2131362042 to 2131362044 belong to no
	 * field after debugWelritec_RecyclerView's 2131362041.
	 */
	public final static int decor_content_parent = 2131362045;
	public final static int default_activity_button = 2131362046;
	public final static int design_bottom_sheet = 2131362049;
	public final static int design_menu_item_action_area = 2131362050;
	public final static int design_menu_item_action_area_stub = 2131362051;
	public final static int design_menu_item_text = 2131362052;
	public final static int design_navigation_view = 2131362053;
	public final static int dialog_button = 2131362054;
	public final static int edit_query = 2131362078;
	public final static int end = 2131362079;
	public final static int end_padder = 2131362080;
	public final static int expand_activities_button = 2131362133;
	public final static int expanded_menu = 2131362134;
	public final static int feedback = 2131362142;
	public final static int filePathTextView = 2131362143;
	public final static int fill = 2131362144;
	public final static int filled = 2131362147;
	public final static int fixed = 2131362149;
	public final static int forceUpdateCheckTest = 2131362157;
	public final static int foreground = 2131362158;
	public final static int forever = 2131362159;
	public final static int galleryInfoCredit = 2131362164;
	public final static int galleryInfoDescription = 2131362165;
	public final static int galleryInfoNumber = 2131362166;
	public final static int galleryInfoNumberContainer = 2131362167;
	public final static int galleryPagePictureView = 2131362168;
	public final static int galleryViewPager = 2131362169;
	public final static int ghost_view = 2131362170;
	public final static int glide_custom_view_target_tag = 2131362172;
	/**
	 * Blank, so any code comparing against glide_tag reads the field at run time; its 2131362173
	 * from the static block sits between glide_custom_view_target_tag's constant 2131362172 and
	 * goToButton's 2131362174.
	 */
	public final static int glide_tag;
	public final static int goToButton = 2131362174;
	public final static int gone = 2131362175;
	public final static int grid = 2131362178;
	public final static int group_divider = 2131362179;
	public final static int gsdEditText = 2131362182;
	public final static int gsdMessageText = 2131362183;
	public final static int hellomessages = 2131362186;
	public final static int home = 2131362188;
	public final static int htmlBackButton = 2131362200;
	public final static int htmlBookmarkButton = 2131362201;
	public final static int htmlOverlayToolbarLayout = 2131362202;
	public final static int htmlOverlayTopBarLayout = 2131362203;
	public final static int htmlOverlayTopBarTitleTextView = 2131362204;
	public final static int htmlPageLoading = 2131362205;
	public final static int htmlPageWebView = 2131362206;
	public final static int htmlPage_ProgressBar = 2131362207;
	public final static int htmlReaderOverlayViewContainer = 2131362208;
	public final static int htmlShareButton = 2131362209;
	/**
	 * htmlViewPager gets 2131362210 from the static block and closes the run of eleven html names
	 * that htmlBackButton starts at 2131362200; icon follows at 2131362211.
	 */
	public final static int htmlViewPager;
	public final static int icon = 2131362211;
	public final static int icon_group = 2131362213;
	public final static int icon_only = 2131362214;
	public final static int iivh_AboProduct_tag = 2131362218;
	public final static int image = 2131362219;
	public final static int inappmessages = 2131362224;
	public final static int inclArchGrid = 2131362225;
	public final static int info = 2131362227;
	public final static int infoTextView = 2131362228;
	public final static int invisible = 2131362231;
	public final static int italic = 2131362232;
	public final static int item_touch_helper_previous_elevation = 2131362236;
	public final static int label = 2131362242;
	public final static int labeled = 2131362243;
	public final static int largeLabel = 2131362245;
	public final static int left = 2131362249;
	public final static int licenceText = 2131362252;
	public final static int licenceTitle = 2131362253;
	/**
	 * Blank at 2131362254, between licenceTitle's 2131362253 and licencesDialogTitle's 2131362255;
	 * the licence names come first because uppercase T sorts before lowercase s.
	 */
	public final static int licencesDialogListView;
	public final static int licencesDialogTitle = 2131362255;
	public final static int light = 2131362257;
	public final static int line1 = 2131362258;
	public final static int line3 = 2131362259;
	public final static int listMode = 2131362261;
	public final static int list_item = 2131362262;
	public final static int main_container = 2131362274;
	public final static int main_content = 2131362276;
	public final static int main_full_screen_container = 2131362277;
	public final static int masked = 2131362283;
	public final static int media_actions = 2131362286;
	public final static int message = 2131362290;
	public final static int mini = 2131362293;
	public final static int mtrl_child_content_container = 2131362295;
	public final static int mtrl_internal_children_alpha_tag = 2131362296;
	public final static int multiply = 2131362297;
	public final static int navigation_header_container = 2131362301;
	public final static int none = 2131362309;
	public final static int normal = 2131362310;
	public final static int notification_background = 2131362312;
	public final static int notification_main_column = 2131362313;
	public final static int notification_main_column_container = 2131362314;
	public final static int off = 2131362315;
	public final static int on = 2131362317;
	public final static int openButton = 2131362322;
	public final static int outline = 2131362325;
	public final static int ovMainFrameLayout = 2131362326;
	/**
	 * The twenty-one p4p_tmgs_ fields run from 2131362328 to 2131362348 without a gap, all of them
	 * initialised in place.
	 */
	public final static int p4p_tmgs_add_first_tm_container = 2131362328;
	public final static int p4p_tmgs_adding_tm_text = 2131362329;
	public final static int p4p_tmgs_delete_mark = 2131362330;
	public final static int p4p_tmgs_delete_mark_spacing = 2131362331;
	public final static int p4p_tmgs_delete_view = 2131362332;
	public final static int p4p_tmgs_empty_bookmark_icon = 2131362333;
	public final static int p4p_tmgs_filters_separator = 2131362334;
	public final static int p4p_tmgs_item_image = 2131362335;
	public final static int p4p_tmgs_item_image_container = 2131362336;
	public final static int p4p_tmgs_main_view = 2131362337;
	public final static int p4p_tmgs_no_bookmarks_text = 2131362338;
	public final static int p4p_tmgs_no_results_text = 2131362339;
	public final static int p4p_tmgs_options_container = 2131362340;
	public final static int p4p_tmgs_options_delete_cancel = 2131362341;
	public final static int p4p_tmgs_options_delete_confirm = 2131362342;
	public final static int p4p_tmgs_options_delete_select_all = 2131362343;
	public final static int p4p_tmgs_popup_close_btn = 2131362344;
	public final static int p4p_tmgs_search_fragment_fullscreen_container = 2131362345;
	public final static int p4p_tmgs_search_info_text = 2131362346;
	public final static int p4p_tmgs_search_switch_bar = 2131362347;
	public final static int p4p_tmgs_swipe_layout = 2131362348;
	/**
	 * The p4p_ names sort before p4pstorage because '_' comes before 's'. Only this description
	 * field is a constant here; the radio group and the three migration dialog fields take
	 * 2131362350 to 2131362353 from the static block.
	 */
	public final static int p4pstorageDialogDescription = 2131362349;
	public final static int p4pstorageDialogRadioGroup;
	public final static int p4pstorageMigrationDialogDescription;
	public final static int p4pstorageMigrationDialogFiles;
	public final static int p4pstorageMigrationDialogProgress;
	/**
	 * packed is 2131362354 and pageNumberTextEdit is 2131362360, so five numbers between them have
	 * no field here.
	 */
	public final static int packed = 2131362354;
	public final static int pageNumberTextEdit = 2131362360;
	public final static int parallax = 2131362361;
	public final static int parent = 2131362362;
	public final static int parentPanel = 2131362363;
	public final static int parent_matrix = 2131362365;
	public final static int pdfArtSep1 = 2131362369;
	public final static int pdfArtSep2 = 2131362370;
	public final static int pdfArticleBackButton = 2131362371;
	public final static int pdfArticleBulletsScroll = 2131362372;
	public final static int pdfArticleFontMax = 2131362373;
	public final static int pdfArticleFontMin = 2131362374;
	public final static int pdfArticleNavBar = 2131362375;
	/**
	 * These three pdfArticle fields get 2131362376 to 2131362378 at initialisation, between
	 * pdfArticleNavBar's constant 2131362375 and pdfBackButton's constant 2131362379.
	 */
	public final static int pdfArticlePageCtrlContainer;
	public final static int pdfArticlePageNoTextView;
	public final static int pdfArticleViewPager;
	public final static int pdfBackButton = 2131362379;
	public final static int pdfBgWorkProgressIndicator = 2131362380;
	public final static int pdfBookmarkSetCloud = 2131362381;
	public final static int pdfBookmarkUnsetCloud = 2131362382;
	/**
	 * The pdfCut fields mix both kinds: Bookmark, Close and Copy take 2131362383 to 2131362385
	 * from the static block, the two pdfCutFinal buttons below stay constants at 2131362386 and
	 * 2131362387, and ActionMenu and Container are blank again at 2131362388 and 2131362389.
	 */
	public final static int pdfCutBookmarkBtn;
	public final static int pdfCutCloseBtn;
	public final static int pdfCutCopyBtn;
	public final static int pdfCutFinalCloseBtn = 2131362386;
	public final static int pdfCutFinalCopyShareBtn = 2131362387;
	public final static int pdfCutFinalOptsActionMenu;
	public final static int pdfCutFinalOptsContainer;
	public final static int pdfCutFinalOptsScroll = 2131362390;
	public final static int pdfCutFinalToBookmarksBtn = 2131362391;
	public final static int pdfCutOptionsCloud = 2131362392;
	public final static int pdfFreeCutBtn = 2131362393;
	public final static int pdfHtml5CloseBtn = 2131362394;
	public final static int pdfIndexBackBtn = 2131362395;
	public final static int pdfIndexRecyclerView;
	public final static int pdfIndexTitleTextView = 2131362397;
	public final static int pdfIndexTopBarLayout = 2131362398;
	/**
	 * Java names are case-sensitive, so pdfLandscape50ZoomCheckBox (2131362399) and
	 * pdfLandscape50zoomCheckbox (2131362400) on the next line are separate fields with separate
	 * values; the same holds for the two pdfPortrait50 spellings at 2131362416 and 2131362417.
	 */
	public final static int pdfLandscape50ZoomCheckBox = 2131362399;
	public final static int pdfLandscape50zoomCheckbox = 2131362400;
	/**
	 * pdfOThumb sorts before pdfOverlay because uppercase T comes before lowercase v; the five
	 * pdfOThumb fields are blank and get 2131362401 to 2131362405.
	 */
	public final static int pdfOThumbBookmark;
	public final static int pdfOThumbCurrMarkLayout;
	public final static int pdfOThumbDoublePageImage;
	public final static int pdfOThumbPageNoTextView;
	public final static int pdfOThumbSinglePageImage;
	public final static int pdfOverlayBookmarkBtn = 2131362406;
	public final static int pdfOverlayCutOptionBtn = 2131362407;
	public final static int pdfOverlayOuterLayout = 2131362408;
	public final static int pdfOverlaySearchOptionBtn = 2131362409;
	public final static int pdfOverlayShareBtn = 2131362410;
	public final static int pdfOverlayThumbGridBtn = 2131362411;
	public final static int pdfOverlayThumbsListView = 2131362412;
	public final static int pdfOverlayToolbarLayout = 2131362413;
	public final static int pdfOverlayTopBarLayout = 2131362414;
	public final static int pdfOverlayTopBarTitleTextView = 2131362415;
	public final static int pdfPortrait50ZoomCheckBox = 2131362416;
	public final static int pdfPortrait50zoomCheckbox = 2131362417;
	/**
	 * Three blank pdfReader fields take 2131362418 to 2131362420, just below
	 * pdfReaderOverlayViewContainer's constant 2131362421.
	 */
	public final static int pdfReaderCutModeOverlay;
	public final static int pdfReaderInclPPDBar;
	public final static int pdfReaderOverlayInclPPDBar;
	public final static int pdfReaderOverlayViewContainer = 2131362421;
	public final static int pdfRectCutBtn = 2131362422;
	public final static int pdfSearchBackButton = 2131362423;
	public final static int pdfSearchCloud = 2131362424;
	public final static int pdfSearchEditText = 2131362425;
	public final static int pdfSearchListView = 2131362426;
	public final static int pdfSearchOverlayTopBarLayout = 2131362427;
	public final static int pdfSetBookmarkBtn = 2131362428;
	public final static int pdfShareOptionsCloud = 2131362429;
	public final static int pdfSharePageByEmailBtn = 2131362430;
	/**
	 * The five pdfTextSearch fields are blank and receive 2131362431 to 2131362435, between
	 * pdfSharePageByEmailBtn's 2131362430 and pdfUnsetBookmarkBtn's 2131362436.
	 */
	public final static int pdfTextSearchCountTitle;
	public final static int pdfTextSearchResultDoubleThumbImg;
	public final static int pdfTextSearchResultText;
	public final static int pdfTextSearchResultThumbImg;
	public final static int pdfTextSearchResultTitle;
	public final static int pdfUnsetBookmarkBtn = 2131362436;
	/**
	 * pdfView sorts before pdfViewPager because a name that is a prefix of another comes first;
	 * its static-block value 2131362437 lies between the constants 2131362436 and 2131362438.
	 */
	public final static int pdfView;
	public final static int pdfViewPager = 2131362438;
	public final static int percent = 2131362439;
	public final static int pin = 2131362442;
	/**
	 * Both ppd fields are blank, at 2131362447 and 2131362448; neighbouring constants pin
	 * (2131362442) and progressBar (2131362452) leave gaps on both sides.
	 */
	public final static int ppdProgressBar;
	public final static int ppdProgressTextView;
	public final static int progressBar = 2131362452;
	public final static int progressBar2 = 2131362453;
	public final static int progress_circular = 2131362455;
	public final static int progress_horizontal = 2131362456;
	public final static int ptHorizontialListView = 2131362457;
	public final static int radio = 2131362462;
	/**
	 * The four refreshable_list fields are blank and consecutive, 2131362472 to 2131362475, with
	 * radio at 2131362462 above and right at 2131362480 below.
	 */
	public final static int refreshable_list_arrow;
	public final static int refreshable_list_header;
	public final static int refreshable_list_progress;
	public final static int refreshable_list_text;
	public final static int right = 2131362480;
	public final static int right_icon = 2131362482;
	public final static int right_side = 2131362483;
	public final static int right_view = 2131362484;
	public final static int same_level = 2131362487;
	public final static int sasBanner = 2131362488;
	public final static int sasFragmentFrame = 2131362489;
	public final static int saveThisPageButton = 2131362490;
	public final static int save_non_transition_alpha = 2131362491;
	public final static int screen = 2131362494;
	public final static int scrollIndicatorDown = 2131362496;
	public final static int scrollIndicatorUp = 2131362497;
	public final static int scrollView = 2131362498;
	public final static int scrollView1 = 2131362499;
	public final static int scrollable = 2131362500;
	public final static int search_badge = 2131362501;
	public final static int search_bar = 2131362502;
	public final static int search_button = 2131362503;
	public final static int search_close_btn = 2131362504;
	public final static int search_edit_frame = 2131362505;
	public final static int search_go_btn = 2131362506;
	public final static int search_mag_icon = 2131362508;
	public final static int search_plate = 2131362509;
	public final static int search_src_text = 2131362510;
	public final static int search_voice_btn = 2131362511;
	public final static int select_dialog_listview = 2131362514;
	public final static int selected = 2131362515;
	public final static int shareDialogDivider = 2131362519;
	public final static int shareDialogTitle = 2131362520;
	public final static int shareOptonsListView = 2131362521;
	public final static int shortcut = 2131362525;
	public final static int smallLabel = 2131362534;
	public final static int snackbar_action = 2131362535;
	public final static int snackbar_text = 2131362536;
	public final static int spacer = 2131362540;
	public final static int split_action_bar = 2131362549;
	public final static int spread = 2131362550;
	public final static int spread_inside = 2131362551;
	public final static int src_atop = 2131362554;
	public final static int src_in = 2131362555;
	public final static int src_over = 2131362556;
	public final static int standard = 2131362557;
	public final static int start = 2131362558;
	public final static int status_bar_latest_event_content = 2131362563;
	public final static int stretch = 2131362565;
	public final static int submenuarrow = 2131362567;
	public final static int submit_area = 2131362568;
	public final static int tabMode = 2131362573;
	/**
	 * The thirteen tag_ fields form one gapless run from 2131362574 to 2131362586.
	 */
	public final static int tag_accessibility_actions = 2131362574;
	public final static int tag_accessibility_clickable_spans = 2131362575;
	public final static int tag_accessibility_heading = 2131362576;
	public final static int tag_accessibility_pane_title = 2131362577;
	public final static int tag_on_apply_window_listener = 2131362578;
	public final static int tag_on_receive_content_listener = 2131362579;
	public final static int tag_on_receive_content_mime_types = 2131362580;
	public final static int tag_screen_reader_focusable = 2131362581;
	public final static int tag_state_description = 2131362582;
	public final static int tag_transition_group = 2131362583;
	public final static int tag_unhandled_key_event_manager = 2131362584;
	public final static int tag_unhandled_key_listeners = 2131362585;
	public final static int tag_window_insets_animation_callback = 2131362586;
	public final static int testDS = 2131362590;
	public final static int text = 2131362591;
	public final static int text2 = 2131362592;
	public final static int textSpacerNoButtons = 2131362594;
	public final static int textSpacerNoTitle = 2131362595;
	/**
	 * textView is blank at 2131362597 while textView1 and textView2 are constants at 2131362598
	 * and 2131362599; textSpacerNoTitle's 2131362595 leaves 2131362596 with no field.
	 */
	public final static int textView;
	public final static int textView1 = 2131362598;
	public final static int textView2 = 2131362599;
	public final static int text_input_password_toggle = 2131362600;
	public final static int textinput_counter = 2131362601;
	public final static int textinput_error = 2131362602;
	public final static int textinput_helper_text = 2131362603;
	public final static int time = 2131362608;
	public final static int title = 2131362610;
	public final static int titleDividerNoCustom = 2131362611;
	public final static int title_template = 2131362613;
	/**
	 * tmgs names with an uppercase letter after the prefix sort before the tmgs_ ones because
	 * uppercase letters come before '_'; from here to tmgs_zeitraum_opts_container, 49 constants
	 * run from 2131362614 to 2131362662 without a gap.
	 */
	public final static int tmgsFilterBtnDates = 2131362614;
	public final static int tmgsFilterBtnDelete = 2131362615;
	public final static int tmgsFilterBtnIssues = 2131362616;
	public final static int tmgsFilterBtnOptions = 2131362617;
	public final static int tmgsFilterPopupContainer = 2131362618;
	public final static int tmgsFilterPopupScroll = 2131362619;
	public final static int tmgsGroupsFilterRecyclerView = 2131362620;
	public final static int tmgsHeadersOnlySwitch = 2131362621;
	public final static int tmgsOptionsHeader = 2131362622;
	public final static int tmgsRecyclerView = 2131362623;
	public final static int tmgsSearchActionBtn = 2131362624;
	public final static int tmgsSearchBackArrowBtn = 2131362625;
	public final static int tmgsSearchClearEditBtn = 2131362626;
	public final static int tmgsSearchEdit = 2131362627;
	public final static int tmgsSearchHeader = 2131362628;
	public final static int tmgsSetThemeSwitch = 2131362629;
	public final static int tmgsTopicsRecyclerView = 2131362630;
	public final static int tmgs_delete_btn = 2131362631;
	public final static int tmgs_filter_opt_all_issues = 2131362632;
	public final static int tmgs_filter_opt_bought_issues = 2131362633;
	public final static int tmgs_filter_opt_downloaded_issues = 2131362634;
	public final static int tmgs_filter_opt_issues_type_all_issues = 2131362635;
	public final static int tmgs_filter_opt_issues_type_container = 2131362636;
	public final static int tmgs_filter_opt_issues_type_html_issues = 2131362637;
	public final static int tmgs_filter_opt_issues_type_pdf_issues = 2131362638;
	public final static int tmgs_filter_opts_container = 2131362639;
	public final static int tmgs_filter_popup_header = 2131362640;
	public final static int tmgs_filter_select_all_issues = 2131362641;
	public final static int tmgs_filter_unselect_all_issues = 2131362642;
	public final static int tmgs_header_center_space = 2131362643;
	public final static int tmgs_item_bookmark_btn = 2131362644;
	public final static int tmgs_item_buy_mark = 2131362645;
	public final static int tmgs_item_date_text = 2131362646;
	public final static int tmgs_item_groupname_text = 2131362647;
	public final static int tmgs_item_icon = 2131362648;
	public final static int tmgs_item_subtitle_text = 2131362649;
	public final static int tmgs_item_text = 2131362650;
	public final static int tmgs_item_title_text = 2131362651;
	public final static int tmgs_no_results_tm_hint = 2131362652;
	public final static int tmgs_search_top_separator = 2131362653;
	public final static int tmgs_tm_topics_bar = 2131362654;
	public final static int tmgs_topic_item_text = 2131362655;
	public final static int tmgs_zeitraum_calendar_from_container = 2131362656;
	public final static int tmgs_zeitraum_calendar_to_container = 2131362657;
	public final static int tmgs_zeitraum_date_from_btn = 2131362658;
	public final static int tmgs_zeitraum_date_from_text = 2131362659;
	public final static int tmgs_zeitraum_date_to_btn = 2131362660;
	public final static int tmgs_zeitraum_date_to_text = 2131362661;
	public final static int tmgs_zeitraum_opts_container = 2131362662;
	public final static int top = 2131362666;
	public final static int topPanel = 2131362667;
	public final static int touch_outside = 2131362669;
	public final static int transition_current_scene = 2131362672;
	public final static int transition_layout_save = 2131362673;
	public final static int transition_position = 2131362674;
	public final static int transition_scene_layoutid_cache = 2131362675;
	public final static int transition_transform = 2131362676;
	public final static int unchecked = 2131362679;
	public final static int uniform = 2131362680;
	public final static int unlabeled = 2131362682;
	public final static int up = 2131362683;
	public final static int view_offset_helper = 2131362689;
	public final static int view_tree_lifecycle_owner = 2131362691;
	public final static int visible = 2131362694;
	/**
	 * Blank at 2131362696, right after visible's constant 2131362694, so 2131362695 has no field;
	 * webViewBackButton follows at 2131362697.
	 */
	public final static int webView;
	public final static int webViewBackButton = 2131362697;
	public final static int webViewContainerFrame = 2131362698;
	/**
	 * webViewProgressBar and webViewTitleTextView get 2131362699 and 2131362701 around
	 * webViewTitleFrame's constant 2131362700, and webviewToolbar sorts after them all because
	 * lowercase v follows uppercase V.
	 */
	public final static int webViewProgressBar;
	public final static int webViewTitleFrame = 2131362700;
	public final static int webViewTitleTextView;
	public final static int webviewToolbar;
	public final static int wide = 2131362707;
	public final static int wrap = 2131362710;
	/**
	 * wrap_content at 2131362711 is the highest value in the class.
	 */
	public final static int wrap_content = 2131362711;

	// these ids are assigned at class initialisation instead of being compile-time constants
	static
	{
		// Every blank final declared above must be assigned exactly once here, or the class fails
		// to compile: a missing line leaves a field not definitely assigned, and a second
		// assignment to the same field is rejected. The block runs once, during class
		// initialisation, which the first read of any of these fields starts.
		HelloMessageDialog_CloseButton = 2131361801;
		HelloMessageDialog_EOLWebView = 2131361803;
		HelloMessageDialog_HelloWebView = 2131361804;
		HelloMessageDialog_TabLayout = 2131361806;
		HelloMessageDialog_TopLayout = 2131361807;
		HelloMessageDialog_UpdateWebView = 2131361808;
		// Changing one of these literals changes what reading code sees without recompiling that
		// code, unlike the initialised fields above, whose values were copied into readers when
		// they were compiled.
		InAppMsgTextView = 2131361809;
		InAppMsgToolbarBtnLeft = 2131361810;
		InAppMsgToolbarBtnRight = 2131361811;
		InAppMsgToolbarCountTxt = 2131361812;
		InAppMsgToolbarLayout = 2131361813;
		InAppMsgWebView = 2131361814;
		InAppMsg_CloseButton = 2131361815;
		// The debugWelritec* assignments interleave with the constant debugWelritecItem_*Layout
		// values. For example, BundleLayout is 2131362025 and BundleTextView is 2131362026, while
		// DocumentLayout is 2131362029 and DocumentTextView is 2131362030.
		debugWelritecItem_BundleTextView = 2131362026;
		// ConsumeButton and DateTextView take 2131362027 and 2131362028, filling the numbers
		// between BundleTextView and the DocumentLayout constant.
		debugWelritecItem_ConsumeButton = 2131362027;
		debugWelritecItem_DateTextView = 2131362028;
		debugWelritecItem_DocumentTextView = 2131362030;
		debugWelritecItem_GroupTextView = 2131362032;
		debugWelritecItem_InfoTextView = 2131362033;
		debugWelritecItem_OriginalProductId = 2131362034;
		debugWelritecItem_ProductIdTextView = 2131362035;
		debugWelritecItem_TransactionId = 2131362036;
		// The debugWelritec_ assignments keep their declaration order and fill 2131362037 to
		// 2131362041.
		debugWelritec_ClearAllButton = 2131362037;
		debugWelritec_CloseButton = 2131362038;
		debugWelritec_EmptyView = 2131362039;
		debugWelritec_InfoButton = 2131362040;
		debugWelritec_RecyclerView = 2131362041;
		// glide_tag is the only blank field declared between the debugWelritec groups and
		// htmlViewPager, so its assignment stands alone here.
		glide_tag = 2131362173;
		// Each right-hand side is a literal that depends on no other field, so reordering these
		// assignments would leave every value unchanged.
		htmlViewPager = 2131362210;
		licencesDialogListView = 2131362254;
		// The storage radio group and the three migration dialog fields take 2131362350 to
		// 2131362353, right after the constant description field at 2131362349.
		p4pstorageDialogRadioGroup = 2131362350;
		p4pstorageMigrationDialogDescription = 2131362351;
		p4pstorageMigrationDialogFiles = 2131362352;
		p4pstorageMigrationDialogProgress = 2131362353;
		pdfArticlePageCtrlContainer = 2131362376;
		pdfArticlePageNoTextView = 2131362377;
		pdfArticleViewPager = 2131362378;
		// These three pdfCut buttons stop at 2131362385, below the two pdfCutFinal constants, and
		// the blank pdfCutFinal menu and container resume at 2131362388.
		pdfCutBookmarkBtn = 2131362383;
		pdfCutCloseBtn = 2131362384;
		pdfCutCopyBtn = 2131362385;
		pdfCutFinalOptsActionMenu = 2131362388;
		pdfCutFinalOptsContainer = 2131362389;
		pdfIndexRecyclerView = 2131362396;
		// The five pdfOThumb values run from 2131362401 to 2131362405, between
		// pdfLandscape50zoomCheckbox's 2131362400 and pdfOverlayBookmarkBtn's 2131362406.
		pdfOThumbBookmark = 2131362401;
		pdfOThumbCurrMarkLayout = 2131362402;
		pdfOThumbDoublePageImage = 2131362403;
		pdfOThumbPageNoTextView = 2131362404;
		pdfOThumbSinglePageImage = 2131362405;
		// The three pdfReader values end at 2131362420, one below the constant overlay container.
		pdfReaderCutModeOverlay = 2131362418;
		pdfReaderInclPPDBar = 2131362419;
		pdfReaderOverlayInclPPDBar = 2131362420;
		// The five text-search values are consecutive, 2131362431 to 2131362435.
		pdfTextSearchCountTitle = 2131362431;
		pdfTextSearchResultDoubleThumbImg = 2131362432;
		pdfTextSearchResultText = 2131362433;
		pdfTextSearchResultThumbImg = 2131362434;
		pdfTextSearchResultTitle = 2131362435;
		pdfView = 2131362437;
		ppdProgressBar = 2131362447;
		ppdProgressTextView = 2131362448;
		// The four refreshable_list values are consecutive, 2131362472 to 2131362475.
		refreshable_list_arrow = 2131362472;
		refreshable_list_header = 2131362473;
		refreshable_list_progress = 2131362474;
		refreshable_list_text = 2131362475;
		textView = 2131362597;
		webView = 2131362696;
		webViewProgressBar = 2131362699;
		webViewTitleTextView = 2131362701;
		// webviewToolbar's 2131362704 is the highest value this block sets; the only larger values
		// belong to constants declared above, ending with wrap_content.
		webviewToolbar = 2131362704;
	}
}
