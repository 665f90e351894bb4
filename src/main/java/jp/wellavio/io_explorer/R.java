package jp.wellavio.io_explorer;

public final class R {
    public static final class array {
        public static final int direction2=0x7f090006;
        public static final int history_list_max_array=0x7f090004;
        public static final int history_list_max_array_value=0x7f090005;
        public static final int low_battery_threshold_array=0x7f090000;
        public static final int low_battery_threshold_array_value=0x7f090001;
        public static final int low_volume_free_threshold_array=0x7f090002;
        public static final int low_volume_free_threshold_array_value=0x7f090003;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int dummy=0x7f050000;
        public static final int is_tablet=0x7f050001;
    }
    public static final class color {
        public static final int drawer_background=0x7f060004;
        public static final int main_content_disable_text=0x7f060002;
        public static final int main_content_text=0x7f060000;
        public static final int main_content_text_light=0x7f060001;
        public static final int toolbar_background=0x7f060003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int back_dark=0x7f020000;
        public static final int back_light=0x7f020001;
        public static final int background_image_button=0x7f020002;
        public static final int background_image_button_light=0x7f020003;
        public static final int background_list_activate=0x7f020004;
        public static final int background_list_activate_light=0x7f020005;
        public static final int border=0x7f020006;
        public static final int content_new=0x7f020007;
        public static final int copy_dark=0x7f020008;
        public static final int copy_light=0x7f020009;
        public static final int deselect_all_light=0x7f02000a;
        public static final int discard_dark=0x7f02000b;
        public static final int discard_light=0x7f02000c;
        public static final int drawer_shadow=0x7f02000d;
        public static final int edit_dark=0x7f02000e;
        public static final int edit_light=0x7f02000f;
        public static final int favorite_dark=0x7f020010;
        public static final int favorite_light=0x7f020011;
        public static final int forward_dark=0x7f020012;
        public static final int forward_light=0x7f020013;
        public static final int help_dark=0x7f020014;
        public static final int help_light=0x7f020015;
        public static final int ic_drawer=0x7f020016;
        public static final int ic_launcher=0x7f020017;
        public static final int large_ico_doc=0x7f020018;
        public static final int large_ico_exel=0x7f020019;
        public static final int large_ico_file=0x7f02001a;
        public static final int large_ico_file_dark=0x7f02001b;
        public static final int large_ico_folder=0x7f02001c;
        public static final int large_ico_movie=0x7f02001d;
        public static final int large_ico_music=0x7f02001e;
        public static final int large_ico_pdf=0x7f02001f;
        public static final int large_ico_phone_dark=0x7f020020;
        public static final int large_ico_phone_light=0x7f020021;
        public static final int large_ico_photo=0x7f020022;
        public static final int large_ico_ppt=0x7f020023;
        public static final int large_ico_sd_storage_dark=0x7f020024;
        public static final int large_ico_sd_storage_light=0x7f020025;
        public static final int large_ico_txt=0x7f020026;
        public static final int large_ico_usb_dark=0x7f020027;
        public static final int large_ico_usb_light=0x7f020028;
        public static final int medium_ico_doc=0x7f020029;
        public static final int medium_ico_exel=0x7f02002a;
        public static final int medium_ico_file=0x7f02002b;
        public static final int medium_ico_file_dark=0x7f02002c;
        public static final int medium_ico_folder=0x7f02002d;
        public static final int medium_ico_movie=0x7f02002e;
        public static final int medium_ico_music=0x7f02002f;
        public static final int medium_ico_pdf=0x7f020030;
        public static final int medium_ico_phone_dark=0x7f020031;
        public static final int medium_ico_phone_light=0x7f020032;
        public static final int medium_ico_photo=0x7f020033;
        public static final int medium_ico_ppt=0x7f020034;
        public static final int medium_ico_sd_storage_dark=0x7f020035;
        public static final int medium_ico_sd_storage_light=0x7f020036;
        public static final int medium_ico_txt=0x7f020037;
        public static final int medium_ico_usb_dark=0x7f020038;
        public static final int medium_ico_usb_light=0x7f020039;
        public static final int move_dark=0x7f02003a;
        public static final int move_light=0x7f02003b;
        public static final int navigation_path_background=0x7f02003c;
        public static final int new_folder_dark=0x7f02003d;
        public static final int new_folder_light=0x7f02003e;
        public static final int phone_dark=0x7f02003f;
        public static final int phone_light=0x7f020040;
        public static final int sd_storage_dark=0x7f020041;
        public static final int sd_storage_light=0x7f020042;
        public static final int search_dark=0x7f020043;
        public static final int search_light=0x7f020044;
        public static final int select_all_light=0x7f020045;
        public static final int side_off_dark=0x7f020046;
        public static final int side_off_light=0x7f020047;
        public static final int side_on_dark=0x7f020048;
        public static final int side_on_light=0x7f020049;
        public static final int small_ico_doc=0x7f02004a;
        public static final int small_ico_exel=0x7f02004b;
        public static final int small_ico_file=0x7f02004c;
        public static final int small_ico_file_dark=0x7f02004d;
        public static final int small_ico_folder=0x7f02004e;
        public static final int small_ico_movie=0x7f02004f;
        public static final int small_ico_music=0x7f020050;
        public static final int small_ico_pdf=0x7f020051;
        public static final int small_ico_phone_dark=0x7f020052;
        public static final int small_ico_phone_light=0x7f020053;
        public static final int small_ico_photo=0x7f020054;
        public static final int small_ico_ppt=0x7f020055;
        public static final int small_ico_sd_storage_dark=0x7f020056;
        public static final int small_ico_sd_storage_light=0x7f020057;
        public static final int small_ico_txt=0x7f020058;
        public static final int small_ico_usb_dark=0x7f020059;
        public static final int small_ico_usb_light=0x7f02005a;
        public static final int sort_by_size_dark=0x7f02005b;
        public static final int sort_by_size_light=0x7f02005c;
        public static final int storage_list_light=0x7f02005d;
        public static final int sync_dark=0x7f02005e;
        public static final int sync_direction1=0x7f02005f;
        public static final int sync_direction2=0x7f020060;
        public static final int sync_light=0x7f020061;
        public static final int unmount_dark=0x7f020062;
        public static final int unmount_light=0x7f020063;
        public static final int up_dark=0x7f020064;
        public static final int up_light=0x7f020065;
        public static final int usb_dark=0x7f020066;
        public static final int usb_light=0x7f020067;
        public static final int view_as_grid_dark=0x7f020068;
        public static final int view_as_grid_light=0x7f020069;
        public static final int view_as_list_dark=0x7f02006a;
        public static final int view_as_list_light=0x7f02006b;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f0c0009;
        public static final int LinearLayout2=0x7f0c0022;
        public static final int TextView01=0x7f0c0026;
        public static final int TextView02=0x7f0c0029;
        public static final int TextView03=0x7f0c002c;
        public static final int TextView04=0x7f0c0023;
        public static final int View01=0x7f0c0011;
        public static final int View02=0x7f0c0015;
        public static final int View03=0x7f0c002d;
        public static final int View04=0x7f0c0024;
        public static final int action_add=0x7f0c0051;
        public static final int action_delete=0x7f0c0048;
        public static final int action_deselall=0x7f0c0045;
        public static final int action_fav=0x7f0c0046;
        public static final int action_help=0x7f0c004a;
        public static final int action_rename=0x7f0c0047;
        public static final int action_search=0x7f0c0049;
        public static final int action_selall=0x7f0c0044;
        public static final int action_settings=0x7f0c0053;
        public static final int action_sort=0x7f0c004c;
        public static final int action_sync=0x7f0c0054;
        public static final int action_unmount=0x7f0c0052;
        public static final int action_view=0x7f0c004b;
        public static final int actionbar_space=0x7f0c000a;
        public static final int buttonAdd=0x7f0c0003;
        public static final int buttonBack=0x7f0c0002;
        public static final int buttonCancel=0x7f0c0005;
        public static final int buttonCpy=0x7f0c0037;
        public static final int buttonDel=0x7f0c0039;
        public static final int buttonDeselAll=0x7f0c0035;
        public static final int buttonFavorite=0x7f0c0036;
        public static final int buttonForward=0x7f0c003d;
        public static final int buttonMov=0x7f0c0038;
        public static final int buttonNew=0x7f0c003f;
        public static final int buttonOK=0x7f0c0006;
        public static final int buttonRnm=0x7f0c003a;
        public static final int buttonSelAll=0x7f0c0034;
        public static final int buttonSerch=0x7f0c0043;
        public static final int buttonShowNavDrawer=0x7f0c003c;
        public static final int buttonSortOrder_date=0x7f0c001e;
        public static final int buttonSortOrder_name=0x7f0c001c;
        public static final int buttonSortOrder_size=0x7f0c001d;
        public static final int buttonSortOrder_type=0x7f0c001b;
        public static final int buttonUp=0x7f0c003e;
        public static final int button_AddSyncSetting=0x7f0c0010;
        public static final int button_Delete=0x7f0c0033;
        public static final int button_SelectFolder1=0x7f0c0028;
        public static final int button_SelectFolder2=0x7f0c002b;
        public static final int button_SyncStart=0x7f0c0016;
        public static final int button_storage1=0x7f0c0041;
        public static final int checkBox_Select=0x7f0c0019;
        public static final int command_bar1=0x7f0c003b;
        public static final int current_icon=0x7f0c0000;
        public static final int current_path=0x7f0c0001;
        public static final int divider=0x7f0c001f;
        public static final int drawer_layout=0x7f0c0008;
        public static final int editText1=0x7f0c0025;
        public static final int fsitem_list_column_fragment=0x7f0c000c;
        public static final int fsitem_list_fragment=0x7f0c0004;
        public static final int fsitem_view_space=0x7f0c000d;
        public static final int gridView1=0x7f0c0017;
        public static final int imageView1=0x7f0c0030;
        public static final int imageView_Icon=0x7f0c0018;
        public static final int left_drawer=0x7f0c000e;
        public static final int listView1=0x7f0c0012;
        public static final int path1=0x7f0c0027;
        public static final int path2=0x7f0c002a;
        public static final int sort_date=0x7f0c0050;
        public static final int sort_name=0x7f0c004e;
        public static final int sort_size=0x7f0c004f;
        public static final int sort_type=0x7f0c004d;
        public static final int spinner1=0x7f0c002e;
        public static final int switch_autoSync=0x7f0c0014;
        public static final int textView1=0x7f0c000f;
        public static final int textView_Date=0x7f0c0021;
        public static final int textView_DisplayName=0x7f0c001a;
        public static final int textView_Path=0x7f0c0042;
        public static final int textView_Path1=0x7f0c0031;
        public static final int textView_Path2=0x7f0c0032;
        public static final int textView_Size=0x7f0c0020;
        public static final int textView_Title=0x7f0c002f;
        public static final int toolbar_navi_fragment=0x7f0c000b;
        public static final int view1=0x7f0c0013;
        public static final int volume_bar=0x7f0c0040;
        public static final int webView1=0x7f0c0007;
    }
    public static final class layout {
        public static final int activity_folder_select=0x7f030000;
        public static final int activity_help=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_sync=0x7f030003;
        public static final int device_filter=0x7f030004;
        public static final int fsitem_grid_fragment=0x7f030005;
        public static final int fsitem_grid_row=0x7f030006;
        public static final int fsitem_list_column_fragment=0x7f030007;
        public static final int fsitem_list_drawer_row=0x7f030008;
        public static final int fsitem_list_drawer_row_divider=0x7f030009;
        public static final int fsitem_list_folder_select_row=0x7f03000a;
        public static final int fsitem_list_fragment=0x7f03000b;
        public static final int fsitem_list_row=0x7f03000c;
        public static final int sync_setting_dialog=0x7f03000d;
        public static final int sync_setting_list_row=0x7f03000e;
        public static final int toolbar_action_fragment=0x7f03000f;
        public static final int toolbar_bottom_fragment=0x7f030010;
        public static final int toolbar_navi_fragment=0x7f030011;
        public static final int volume_list_row=0x7f030012;
    }
    public static final class menu {
        public static final int action_mode=0x7f0b0000;
        public static final int main=0x7f0b0001;
    }
    public static final class string {
        public static final int action_settings=0x7f080001;
        public static final int app_display_version=0x7f080004;
        public static final int app_name=0x7f080000;
        public static final int drawer_close=0x7f080003;
        public static final int drawer_open=0x7f080002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
        public static final int pref_about_fragment=0x7f040001;
        public static final int pref_debug_fragment=0x7f040002;
        public static final int pref_header=0x7f040003;
        public static final int pref_whole_fragment=0x7f040004;
    }
}
