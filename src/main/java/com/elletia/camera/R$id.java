/*
 * Gives each name one integer identifier, as a public static final int field of one class, so that
 * code in the package can refer to an element by a symbol instead of a bare number. The names
 * cover camera controls, hints, panels and stubs, along with generic names such as ALT, easeIn or
 * wrap_content. There are no methods and no mutable state: callers only read the constants,
 * compare them or pass them on. All 513 values are distinct, and together they cover every integer
 * from 2131165184 through 2131165696 exactly once. Most fields follow the ASCII order of their
 * names, each taking the previous value plus one, while the last fifteen declared fill the values
 * skipped earlier.
 */
package com.elletia.camera;

/**
 * Holds only static constants, so it carries no per-instance state. Each field is static, final,
 * primitive and set from a literal, which makes it a constant variable in the Java sense. Such
 * values can serve as switch case labels. The compiler also copies each number into the code that
 * reads it, so a changed value reaches callers only after they are recompiled.
 */
public final class R$id {
    /**
     * The ten upper-case names, ALT through SYM, come first and take 2131165184 to 2131165193
     * because upper-case letters precede lower-case ones in ASCII. The shown code gives the values
     * no meaning beyond being unique, so comparing them for equality is the only use they support.
     */
    public static final int ALT = 2131165184;
    public static final int CTRL = 2131165185;
    public static final int FUNCTION = 2131165186;
    public static final int META = 2131165187;
    public static final int NO_DEBUG = 2131165188;
    public static final int SHIFT = 2131165189;
    public static final int SHOW_ALL = 2131165190;
    public static final int SHOW_PATH = 2131165191;
    public static final int SHOW_PROGRESS = 2131165192;
    public static final int SYM = 2131165193;
    /**
     * Lower-case names start here at 2131165194, one above SYM. From this point each field
     * normally takes the previous value plus one, so accelerate, action_bar and
     * action_bar_activity_content hold 2131165194, 2131165195 and 2131165196.
     */
    public static final int accelerate = 2131165194;
    public static final int action_bar = 2131165195;
    public static final int action_bar_activity_content = 2131165196;
    public static final int action_bar_container = 2131165197;
    public static final int action_bar_root = 2131165198;
    public static final int action_bar_spinner = 2131165199;
    public static final int action_bar_subtitle = 2131165200;
    public static final int action_bar_title = 2131165201;
    public static final int action_container = 2131165202;
    public static final int action_context_bar = 2131165203;
    public static final int action_divider = 2131165204;
    public static final int action_image = 2131165205;
    public static final int action_menu_divider = 2131165206;
    public static final int action_menu_presenter = 2131165207;
    public static final int action_mode_bar = 2131165208;
    public static final int action_mode_bar_stub = 2131165209;
    public static final int action_mode_close_button = 2131165210;
    public static final int action_text = 2131165211;
    public static final int actions = 2131165212;
    public static final int activity_chooser_view_content = 2131165213;
    public static final int add = 2131165214;
    public static final int aec_satlux_hint = 2131165215;
    public static final int ai_beauty = 2131165216;
    public static final int alertTitle = 2131165217;
    public static final int all = 2131165218;
    public static final int always = 2131165219;
    public static final int anticipate = 2131165220;
    /**
     * The value jumps from 2131165220 for anticipate to 2131165222 here. The skipped 2131165221
     * belongs to ar_version_content, declared near the end of the class, which keeps every value
     * distinct even though declaration order and value order differ.
     */
    public static final int ar_version_title = 2131165222;
    public static final int asConfigured = 2131165223;
    public static final int async = 2131165224;
    public static final int async_inflater_container = 2131165225;
    /**
     * The same one-value gap appears here: async_inflater_container has 2131165225 and this title
     * has 2131165227, while awb_version_content, declared later, holds 2131165226. In each
     * *_version pair the content id sits exactly one below the title id, because "content" sorts
     * before "title".
     */
    public static final int awb_version_title = 2131165227;
    public static final int barrier = 2131165228;
    public static final int beauty_body_disable_tips = 2131165229;
    public static final int beauty_bottom_background = 2131165230;
    public static final int beauty_compare = 2131165231;
    public static final int beauty_dividing_line = 2131165232;
    public static final int beauty_eye_container = 2131165233;
    public static final int beauty_mode_item = 2131165234;
    public static final int beauty_recover_default = 2131165235;
    public static final int beauty_selector_close = 2131165236;
    public static final int beauty_selector_toggle = 2131165237;
    public static final int beauty_shot_progress = 2131165238;
    public static final int beauty_type_container = 2131165239;
    public static final int beauty_type_item = 2131165240;
    public static final int beauty_type_item_name = 2131165241;
    public static final int beauty_type_item_selected = 2131165242;
    /**
     * beauty_type_item_selected ends at 2131165242 and this title takes 2131165244, with
     * beauty_version_content holding 2131165243 between them. Code that must react to both the
     * title and the content id of this pair has to name both constants, since neither value stands
     * in for the other.
     */
    public static final int beauty_version_title = 2131165244;
    public static final int beginning = 2131165245;
    public static final int blocking = 2131165246;
    public static final int blur_seek_bar_text = 2131165247;
    /**
     * The preceding name, blur_seek_bar_text, has 2131165247, and bodyPose_version_content fills
     * 2131165248. Sorting resumes after this title with bottom at 2131165250.
     */
    public static final int bodyPose_version_title = 2131165249;
    public static final int bottom = 2131165250;
    public static final int bottom_hint = 2131165251;
    public static final int bottom_root = 2131165252;
    public static final int bounce = 2131165253;
    public static final int brightness_seek_bar = 2131165254;
    public static final int brightness_value = 2131165255;
    /**
     * These three delay-capture names are adjacent, at 2131165256, 2131165257 and 2131165258. The
     * digits 3 and 6 are part of the names only and do not appear in the values, so any number a
     * caller derives from the selected button must come from comparing against each constant.
     */
    public static final int btn_delay_capture_3 = 2131165256;
    public static final int btn_delay_capture_6 = 2131165257;
    public static final int btn_delay_capture_close = 2131165258;
    public static final int btn_flash_auto = 2131165259;
    public static final int btn_flash_close = 2131165260;
    public static final int btn_flash_on = 2131165261;
    /**
     * build_description_title takes 2131165263, after btn_flash_on at 2131165261, and
     * build_description_content fills 2131165262. The two names differ only in their last word, so
     * choosing the wrong one of the pair still compiles and yields the neighbouring element's id
     * rather than an error.
     */
    public static final int build_description_title = 2131165263;
    public static final int burst_capture_num_hint = 2131165264;
    public static final int burst_counting = 2131165265;
    public static final int buttonPanel = 2131165266;
    public static final int button_confirm = 2131165267;
    public static final int camera_blurry_toggle = 2131165268;
    public static final int camera_delay_text = 2131165269;
    public static final int camera_flash = 2131165270;
    public static final int camera_flash_auto = 2131165271;
    public static final int camera_flash_group = 2131165272;
    public static final int camera_flash_icon = 2131165273;
    public static final int camera_flash_off = 2131165274;
    public static final int camera_flash_on = 2131165275;
    public static final int camera_grid_lines_view = 2131165276;
    public static final int camera_id = 2131165277;
    public static final int camera_mode_container = 2131165278;
    public static final int camera_mode_selector = 2131165279;
    public static final int camera_pref_bg = 2131165280;
    public static final int camera_preview = 2131165281;
    /**
     * The four ratio variants are ordered by name, not by shape. Because '6' and '8' precede '_'
     * in ASCII, 16_9 (2131165282) and 18_9 (2131165283) come before 1_1 (2131165284) and 4_3
     * (2131165285). A larger id therefore says nothing about a wider or taller ratio.
     */
    public static final int camera_preview_aspect_ratio_16_9 = 2131165282;
    public static final int camera_preview_aspect_ratio_18_9 = 2131165283;
    public static final int camera_preview_aspect_ratio_1_1 = 2131165284;
    public static final int camera_preview_aspect_ratio_4_3 = 2131165285;
    public static final int camera_preview_aspect_ratio_group = 2131165286;
    public static final int camera_preview_content = 2131165287;
    public static final int camera_setting = 2131165288;
    public static final int camera_setting_combine_layout = 2131165289;
    public static final int camera_shutter = 2131165290;
    public static final int camera_switch = 2131165291;
    public static final int camera_thumbnail = 2131165292;
    public static final int camera_top_root = 2131165293;
    public static final int camera_version_content = 2131165294;
    public static final int camera_version_title = 2131165295;
    public static final int camera_zoom_control = 2131165296;
    public static final int camera_zoom_control_stub = 2131165297;
    /**
     * camera_zoom_control_stub holds 2131165297 and this title holds 2131165299. The value between
     * them, 2131165298, is camx_version_content.
     */
    public static final int camx_version_title = 2131165299;
    public static final int cancel = 2131165300;
    public static final int cancel_button = 2131165301;
    public static final int capture_image_moment = 2131165302;
    public static final int capture_image_moment_stub = 2131165303;
    public static final int capture_image_splash_screen = 2131165304;
    public static final int capture_image_splash_screen_stub = 2131165305;
    public static final int cct_hint = 2131165306;
    public static final int center = 2131165307;
    public static final int center_horizontal = 2131165308;
    public static final int center_vertical = 2131165309;
    public static final int chains = 2131165310;
    public static final int check_box = 2131165311;
    public static final int check_box_container = 2131165312;
    public static final int check_box_message = 2131165313;
    public static final int checkbox = 2131165314;
    public static final int child_mode_container = 2131165315;
    public static final int chronometer = 2131165316;
    public static final int clip_horizontal = 2131165317;
    public static final int clip_vertical = 2131165318;
    public static final int close_button = 2131165319;
    public static final int collapseActionView = 2131165320;
    /**
     * collapseActionView has 2131165320, and colorDenoise_version_content supplies the 2131165321
     * skipped here. The capital D inside the name does not affect ordering against the content id,
     * because the two names first differ at "c" versus "t".
     */
    public static final int colorDenoise_version_title = 2131165322;
    public static final int common_blur_seek_bar_container = 2131165323;
    public static final int common_blur_seek_bar_indicator = 2131165324;
    public static final int common_seek_bar_container = 2131165325;
    public static final int common_seek_bar_with_text = 2131165326;
    public static final int content = 2131165327;
    public static final int contentPanel = 2131165328;
    public static final int control_fiml_state = 2131165329;
    public static final int cos = 2131165330;
    public static final int custom = 2131165331;
    public static final int customPanel = 2131165332;
    public static final int decelerate = 2131165333;
    public static final int decor_content_parent = 2131165334;
    public static final int default_activity_button = 2131165335;
    public static final int delay_capture_count_down = 2131165336;
    public static final int deltaRelative = 2131165337;
    public static final int dialog_message = 2131165338;
    public static final int dimensions = 2131165339;
    public static final int direct = 2131165340;
    public static final int disableHome = 2131165341;
    public static final int dividingLine = 2131165342;
    public static final int done_button = 2131165343;
    public static final int dragDown = 2131165344;
    public static final int dragLeft = 2131165345;
    public static final int dragRight = 2131165346;
    public static final int dragUp = 2131165347;
    public static final int easeIn = 2131165348;
    public static final int easeInOut = 2131165349;
    public static final int easeOut = 2131165350;
    public static final int edit_query = 2131165351;
    public static final int effect_thumb = 2131165352;
    public static final int effect_title = 2131165353;
    public static final int empty_space = 2131165354;
    public static final int end = 2131165355;
    public static final int end_animate_view = 2131165356;
    public static final int end_dot_view = 2131165357;
    public static final int end_loading_view = 2131165358;
    public static final int expand_activities_button = 2131165359;
    public static final int expanded_menu = 2131165360;
    public static final int eye_repair_button = 2131165361;
    public static final int face_view = 2131165362;
    public static final int face_view_stub = 2131165363;
    /**
     * face_view_stub ends at 2131165363, fd_version_content takes 2131165364, and this title takes
     * 2131165365. fill then continues the run at 2131165366.
     */
    public static final int fd_version_title = 2131165365;
    public static final int fill = 2131165366;
    public static final int fill_horizontal = 2131165367;
    public static final int fill_parent = 2131165368;
    public static final int fill_vertical = 2131165369;
    public static final int film_action_close = 2131165370;
    public static final int film_action_root = 2131165371;
    public static final int film_btn_flash_auto = 2131165372;
    public static final int film_btn_flash_off = 2131165373;
    public static final int film_btn_flash_on = 2131165374;
    public static final int film_camera_switch = 2131165375;
    public static final int film_flash_state_selector = 2131165376;
    public static final int film_radio_group_flash = 2131165377;
    public static final int film_recording_time = 2131165378;
    public static final int film_splash = 2131165379;
    public static final int filter_dividing_line = 2131165380;
    public static final int filter_load_progress = 2131165381;
    public static final int filter_makeup_seek_bar_container = 2131165382;
    public static final int filter_mode_container = 2131165383;
    public static final int filter_mode_list = 2131165384;
    public static final int filter_selector_close = 2131165385;
    public static final int filter_selector_container = 2131165386;
    public static final int filter_selector_toggle = 2131165387;
    public static final int filter_type_container = 2131165388;
    public static final int filter_type_list = 2131165389;
    public static final int filter_unload_hint = 2131165390;
    public static final int flash_capture_mode_icon = 2131165391;
    public static final int flash_mode = 2131165392;
    public static final int flip = 2131165393;
    public static final int focus_view = 2131165394;
    public static final int focus_view_stub = 2131165395;
    /**
     * The three numbered eye names get consecutive values 2131165396 to 2131165398, and
     * food_beauty_eye_none follows at 2131165399 only because "_" sorts after the digits. Any
     * logic that relied on this adjacency, such as range checks, would break as soon as one value
     * changed.
     */
    public static final int food_beauty_eye1 = 2131165396;
    public static final int food_beauty_eye2 = 2131165397;
    public static final int food_beauty_eye3 = 2131165398;
    public static final int food_beauty_eye_none = 2131165399;
    public static final int forever = 2131165400;
    public static final int gif_action_close = 2131165401;
    public static final int gone = 2131165402;
    public static final int group_beauty = 2131165403;
    public static final int group_close_eye_repair = 2131165404;
    public static final int group_counter = 2131165405;
    public static final int group_divider = 2131165406;
    public static final int group_flash = 2131165407;
    public static final int group_hdr = 2131165408;
    public static final int group_take_photo_sound = 2131165409;
    public static final int group_title = 2131165410;
    public static final int groups = 2131165411;
    public static final int guide_content = 2131165412;
    public static final int guide_indicator = 2131165413;
    public static final int guide_sure_button = 2131165414;
    public static final int guide_video_view = 2131165415;
    public static final int guideline = 2131165416;
    public static final int guideline_122height = 2131165417;
    public static final int guideline_bottom_height = 2131165418;
    public static final int hd_quality = 2131165419;
    public static final int hint_circle = 2131165420;
    public static final int hint_container = 2131165421;
    public static final int home = 2131165422;
    public static final int homeAsUp = 2131165423;
    public static final int horizontal = 2131165424;
    public static final int icon = 2131165425;
    public static final int icon_group = 2131165426;
    public static final int ifRoom = 2131165427;
    public static final int image = 2131165428;
    public static final int image_shutter_button = 2131165429;
    public static final int inflate_setting_selector = 2131165430;
    public static final int info = 2131165431;
    public static final int invisible = 2131165432;
    /**
     * invisible has 2131165432, iq_version_content fills 2131165433, and this title is 2131165434.
     * italic resumes the run at 2131165435.
     */
    public static final int iq_version_title = 2131165434;
    public static final int italic = 2131165435;
    public static final int item_divider = 2131165436;
    public static final int item_filter_container = 2131165437;
    public static final int item_title = 2131165438;
    public static final int item_touch_helper_previous_elevation = 2131165439;
    public static final int jumpToEnd = 2131165440;
    public static final int jumpToStart = 2131165441;
    public static final int layout_photo_classical = 2131165442;
    public static final int layout_photo_movie = 2131165443;
    public static final int layout_video_root = 2131165444;
    public static final int left = 2131165445;
    public static final int line1 = 2131165446;
    public static final int line3 = 2131165447;
    public static final int linear = 2131165448;
    public static final int listMode = 2131165449;
    public static final int list_item = 2131165450;
    public static final int loading_view = 2131165451;
    public static final int lottie_layer_name = 2131165452;
    public static final int make_up_seek_bar_minus = 2131165453;
    public static final int make_up_seek_bar_plus = 2131165454;
    public static final int makeup_divider = 2131165455;
    public static final int makeup_seek_bar = 2131165456;
    public static final int makeup_seek_bar_value = 2131165457;
    /**
     * makeup_seek_bar_value ends at 2131165457, and meitu_rom_version_content takes 2131165458.
     * This title is distinct from rom_version_title (2131165543), even though both names end in
     * rom_version_title.
     */
    public static final int meitu_rom_version_title = 2131165459;
    public static final int message = 2131165460;
    public static final int middle = 2131165461;
    public static final int more_setting = 2131165462;
    public static final int more_setting_back = 2131165463;
    public static final int movie_distance_hint = 2131165464;
    public static final int movie_film_distance_hint = 2131165465;
    public static final int multiply = 2131165466;
    public static final int negativeButton = 2131165467;
    public static final int never = 2131165468;
    /**
     * never holds 2131165468 and this entry holds 2131165470. The missing 2131165469 is
     * nice_spinner, which sorts before "night" because 'c' precedes 'g'.
     */
    public static final int night_container = 2131165470;
    public static final int night_shot_count_down = 2131165471;
    public static final int night_shot_progress = 2131165472;
    public static final int night_shot_static_tips = 2131165473;
    public static final int night_shot_top_hint = 2131165474;
    public static final int none = 2131165475;
    public static final int normal = 2131165476;
    public static final int normal_divider = 2131165477;
    public static final int normal_original_item = 2131165478;
    public static final int notification_background = 2131165479;
    public static final int notification_main_column = 2131165480;
    public static final int notification_main_column_container = 2131165481;
    public static final int open_film_mode = 2131165482;
    public static final int original_item_make_up = 2131165483;
    public static final int original_item_shadow = 2131165484;
    public static final int packed = 2131165485;
    public static final int panorama_arrow = 2131165486;
    public static final int panorama_detection_state_hint = 2131165487;
    public static final int panorama_distance_hint = 2131165488;
    public static final int panorama_slow_state_hint = 2131165489;
    public static final int panorama_speed_error_hint = 2131165490;
    public static final int panorama_state_hint = 2131165491;
    public static final int panorama_stop_error_hint = 2131165492;
    public static final int parent = 2131165493;
    public static final int parentPanel = 2131165494;
    public static final int parentRelative = 2131165495;
    public static final int party_beauty_seek_bar = 2131165496;
    public static final int party_confirm_hint = 2131165497;
    public static final int party_guide_view = 2131165498;
    public static final int party_view_container = 2131165499;
    public static final int path = 2131165500;
    public static final int pathRelative = 2131165501;
    public static final int percent = 2131165502;
    public static final int photo_guide_hint = 2131165503;
    public static final int photo_mode_selector = 2131165504;
    public static final int photo_movie_seek_bar = 2131165505;
    public static final int photo_view_container = 2131165506;
    public static final int position = 2131165507;
    public static final int positiveButton = 2131165508;
    /**
     * These preview_aspect_ratio_* ids (2131165509 to 2131165512) are separate from the
     * camera_preview_aspect_ratio_* ids (2131165282 to 2131165285). A comparison against one set
     * never matches the other, even though the names share the ratio suffixes and ordering.
     */
    public static final int preview_aspect_ratio_16_9 = 2131165509;
    public static final int preview_aspect_ratio_18_9 = 2131165510;
    public static final int preview_aspect_ratio_1_1 = 2131165511;
    public static final int preview_aspect_ratio_4_3 = 2131165512;
    public static final int preview_aspect_ratio_button = 2131165513;
    public static final int preview_aspect_ratio_container = 2131165514;
    public static final int preview_aspect_ratio_selector = 2131165515;
    public static final int preview_aspect_ratio_selector_front = 2131165516;
    public static final int preview_cover = 2131165517;
    public static final int preview_shade = 2131165518;
    /**
     * preview_shade holds 2131165518 and this title holds 2131165520. product_model_content,
     * declared later, takes 2131165519.
     */
    public static final int product_model_title = 2131165520;
    public static final int profession_sub_mode = 2131165521;
    public static final int profession_sub_mode_label = 2131165522;
    public static final int profession_sub_mode_selector = 2131165523;
    public static final int profession_sub_mode_title = 2131165524;
    public static final int progress_circular = 2131165525;
    public static final int progress_horizontal = 2131165526;
    public static final int radio = 2131165527;
    public static final int radio_group_delay_capture = 2131165528;
    public static final int radio_group_flash = 2131165529;
    public static final int ratio = 2131165530;
    public static final int record_gif = 2131165531;
    public static final int recording_time = 2131165532;
    public static final int rectangles = 2131165533;
    public static final int renderer = 2131165534;
    public static final int restart = 2131165535;
    public static final int reverse = 2131165536;
    public static final int reverseSawtooth = 2131165537;
    public static final int right = 2131165538;
    public static final int right_icon = 2131165539;
    public static final int right_side = 2131165540;
    public static final int rl_photo_night_shutterButtonContainer = 2131165541;
    /**
     * rl_photo_night_shutterButtonContainer ends at 2131165541, and rom_version_content, declared
     * later, fills 2131165542. The mixed case inside the rl_photo name plays no part here, because
     * the names already differ at their second letter.
     */
    public static final int rom_version_title = 2131165543;
    public static final int root_view = 2131165544;
    public static final int rv_beauty_mode = 2131165545;
    public static final int rv_beauty_type = 2131165546;
    public static final int sawtooth = 2131165547;
    public static final int scene_classic = 2131165548;
    public static final int screen = 2131165549;
    public static final int screen_frame_capture = 2131165550;
    public static final int screen_top_hint = 2131165551;
    public static final int scrollIndicatorDown = 2131165552;
    public static final int scrollIndicatorUp = 2131165553;
    public static final int scrollView = 2131165554;
    public static final int search_badge = 2131165555;
    public static final int search_bar = 2131165556;
    public static final int search_button = 2131165557;
    public static final int search_close_btn = 2131165558;
    public static final int search_edit_frame = 2131165559;
    public static final int search_go_btn = 2131165560;
    public static final int search_mag_icon = 2131165561;
    public static final int search_plate = 2131165562;
    public static final int search_src_text = 2131165563;
    public static final int search_voice_btn = 2131165564;
    public static final int seek_bar_container = 2131165565;
    public static final int seek_bar_minus = 2131165566;
    public static final int seek_bar_plus = 2131165567;
    public static final int seek_bar_text = 2131165568;
    public static final int select_dialog_listview = 2131165569;
    public static final int setting_content_list = 2131165570;
    public static final int setting_recover_default = 2131165571;
    public static final int setting_selector_container = 2131165572;
    public static final int shadow_divider = 2131165573;
    public static final int shake_icon = 2131165574;
    public static final int shortcut = 2131165575;
    public static final int showCustom = 2131165576;
    public static final int showHome = 2131165577;
    public static final int showTitle = 2131165578;
    /**
     * shutter_button (2131165579), image_shutter_button (2131165429), timelapse_shutter_button
     * (2131165661) and camera_shutter (2131165290) are four unrelated values. A check against one
     * of them never matches the others.
     */
    public static final int shutter_button = 2131165579;
    public static final int shutter_button_space = 2131165580;
    public static final int shutter_transition_shade = 2131165581;
    public static final int sin = 2131165582;
    public static final int spacer = 2131165583;
    public static final int spline = 2131165584;
    public static final int split_action_bar = 2131165585;
    public static final int spread = 2131165586;
    public static final int spread_inside = 2131165587;
    public static final int square = 2131165588;
    public static final int src_atop = 2131165589;
    public static final int src_in = 2131165590;
    public static final int src_over = 2131165591;
    public static final int standard = 2131165592;
    public static final int start = 2131165593;
    public static final int startHorizontal = 2131165594;
    public static final int startVertical = 2131165595;
    public static final int state_hint_above = 2131165596;
    public static final int state_hint_bottom = 2131165597;
    public static final int state_hint_container = 2131165598;
    public static final int state_hint_normal = 2131165599;
    public static final int step_hint_view = 2131165600;
    public static final int step_state_view = 2131165601;
    /**
     * The stub_ names form one unbroken block from 2131165602 to 2131165637, 36 ids in all. Many
     * pair with an unprefixed name elsewhere, for example stub_cct_hint (2131165609) with cct_hint
     * (2131165306). The two ids of such a pair are different numbers, so a lookup by one cannot
     * find an element tagged with the other.
     */
    public static final int stub_aec_satlux_hint = 2131165602;
    public static final int stub_aspect_ratio_selector = 2131165603;
    public static final int stub_aspect_ratio_selector_front = 2131165604;
    public static final int stub_beauty_body_disable_tips = 2131165605;
    public static final int stub_bottom_hint = 2131165606;
    public static final int stub_burst_capture_num_hint = 2131165607;
    public static final int stub_camera_grid_lines_view = 2131165608;
    public static final int stub_cct_hint = 2131165609;
    public static final int stub_delay_capture_count_down = 2131165610;
    public static final int stub_film_flash_state_selector = 2131165611;
    public static final int stub_film_recording_time = 2131165612;
    public static final int stub_movie_distance_hint = 2131165613;
    public static final int stub_movie_film_distance_hint = 2131165614;
    public static final int stub_open_film_mode = 2131165615;
    public static final int stub_panorama_detection_state_hint = 2131165616;
    public static final int stub_panorama_distance_hint = 2131165617;
    public static final int stub_panorama_slow_state_hint = 2131165618;
    public static final int stub_panorama_speed_error_hint = 2131165619;
    public static final int stub_panorama_state_hint = 2131165620;
    public static final int stub_panorama_stop_error_hint = 2131165621;
    public static final int stub_party_beauty_seek_bar = 2131165622;
    public static final int stub_party_confirm_hint = 2131165623;
    public static final int stub_party_guide_view = 2131165624;
    public static final int stub_photo_guide_hint = 2131165625;
    public static final int stub_photo_movie_blur_seek_bar = 2131165626;
    public static final int stub_photo_movie_seek_bar = 2131165627;
    public static final int stub_recording_time = 2131165628;
    public static final int stub_screen_top_hint = 2131165629;
    public static final int stub_shake_icon = 2131165630;
    public static final int stub_state_hint = 2131165631;
    public static final int stub_step_hint_view = 2131165632;
    public static final int stub_step_state_view = 2131165633;
    public static final int stub_top_state_hint = 2131165634;
    public static final int stub_video_hint = 2131165635;
    public static final int stub_video_setting = 2131165636;
    public static final int stub_wide_confirm_hint = 2131165637;
    public static final int sub_model_panorama = 2131165638;
    public static final int sub_model_slowmo = 2131165639;
    public static final int sub_model_time_lapse = 2131165640;
    public static final int submenuarrow = 2131165641;
    public static final int submit_area = 2131165642;
    /**
     * submit_area ends at 2131165642 and switch_beauty starts at 2131165645. switch1 and switch2,
     * declared at the end, hold 2131165643 and 2131165644, because digits sort before '_' in
     * ASCII.
     */
    public static final int switch_beauty = 2131165645;
    public static final int switch_close_eye_repair = 2131165646;
    public static final int switch_hdr = 2131165647;
    public static final int switch_take_picture_sound = 2131165648;
    public static final int switch_widget = 2131165649;
    public static final int tabMode = 2131165650;
    public static final int tag_transition_group = 2131165651;
    public static final int tag_unhandled_key_event_manager = 2131165652;
    public static final int tag_unhandled_key_listeners = 2131165653;
    public static final int text = 2131165654;
    public static final int text2 = 2131165655;
    public static final int textSpacerNoButtons = 2131165656;
    public static final int textSpacerNoTitle = 2131165657;
    public static final int text_view_spinner = 2131165658;
    public static final int thumbnail = 2131165659;
    public static final int time = 2131165660;
    public static final int timelapse_shutter_button = 2131165661;
    public static final int title = 2131165662;
    public static final int titleDividerNoCustom = 2131165663;
    public static final int title_template = 2131165664;
    public static final int toggle = 2131165665;
    public static final int top = 2131165666;
    public static final int topPanel = 2131165667;
    public static final int top_camera_control = 2131165668;
    public static final int top_film_state_hint = 2131165669;
    public static final int top_state_hint = 2131165670;
    public static final int touch_capture = 2131165671;
    public static final int transitionToEnd = 2131165672;
    public static final int transitionToStart = 2131165673;
    public static final int triangle = 2131165674;
    public static final int tv_bottomDialog_cancel = 2131165675;
    public static final int tv_bottomDialog_confirm = 2131165676;
    public static final int tv_bottomDialog_title = 2131165677;
    public static final int tv_makeup = 2131165678;
    public static final int tv_makeup_filter = 2131165679;
    public static final int uniform = 2131165680;
    public static final int up = 2131165681;
    public static final int useLogo = 2131165682;
    public static final int vertical = 2131165683;
    /**
     * video_bottom_hint (2131165684), video_film_bottom_hint (2131165685), bottom_hint
     * (2131165251) and stub_bottom_hint (2131165606) are four distinct ids that share a suffix.
     * Code working with bottom hints must pick the exact constant for each case.
     */
    public static final int video_bottom_hint = 2131165684;
    public static final int video_film_bottom_hint = 2131165685;
    public static final int video_hint = 2131165686;
    public static final int video_player = 2131165687;
    public static final int video_prompt_container = 2131165688;
    public static final int video_setting_container = 2131165689;
    public static final int view = 2131165690;
    public static final int view_focus_savior = 2131165691;
    public static final int visible = 2131165692;
    public static final int wide_confirm_hint = 2131165693;
    public static final int withText = 2131165694;
    public static final int wrap = 2131165695;
    /**
     * wrap_content is last in name order and carries the largest value, 2131165696. Everything
     * below it up to this point rises by one, apart from the fifteen skipped values filled by the
     * fields that follow.
     */
    public static final int wrap_content = 2131165696;
    /**
     * The fields from here on are out of value order. Each fills a single gap left above,
     * nice_spinner for example taking the 2131165469 skipped between never and night_container.
     * With them, the 513 fields cover every integer from 2131165184 through 2131165696 once.
     */
    public static final int nice_spinner = 2131165469;
    /**
     * rom_version_content is 2131165542, one below rom_version_title at 2131165543. The same
     * minus-one relation holds for every *_version_content and *_version_title pair, and for the
     * product_model and build_description pairs.
     */
    public static final int rom_version_content = 2131165542;
    public static final int awb_version_content = 2131165226;
    public static final int bodyPose_version_content = 2131165248;
    public static final int camx_version_content = 2131165298;
    public static final int ar_version_content = 2131165221;
    public static final int build_description_content = 2131165262;
    public static final int iq_version_content = 2131165433;
    /**
     * switch2 is declared before switch1, but its value, 2131165644, is one above switch1's
     * 2131165643. Declaration order here does not match value order.
     */
    public static final int switch2 = 2131165644;
    public static final int beauty_version_content = 2131165243;
    public static final int colorDenoise_version_content = 2131165321;
    public static final int product_model_content = 2131165519;
    public static final int meitu_rom_version_content = 2131165458;
    public static final int switch1 = 2131165643;
    /**
     * fd_version_content is declared last but holds 2131165364, one below fd_version_title. The
     * highest value in the class remains wrap_content's 2131165696.
     */
    public static final int fd_version_content = 2131165364;
}
