package com.sydanor.pdf.sdk;

public final class R {
    public static final class color {
        public static final int busy_indicator=0x7f070003;
        public static final int button_normal=0x7f070004;
        public static final int button_pressed=0x7f070005;
        public static final int canvas=0x7f070000;
        public static final int menu_background=0x7f07000d;
        public static final int page_indicator=0x7f070002;
        public static final int seek_progress=0x7f07000c;
        public static final int seek_thumb=0x7f07000b;
        public static final int text_border_focused=0x7f07000a;
        public static final int text_border_normal=0x7f070008;
        public static final int text_border_pressed=0x7f070009;
        public static final int text_normal=0x7f070006;
        public static final int text_pressed=0x7f070007;
        public static final int toolbar=0x7f070001;
    }

    public static final class style {
        /** 
        *  应用程序默认的样式  
        */  
       public static final int AppBaseTheme = 0x7f090000;  
       /** 
        *  应用程序默认的样式  
        */  
       public static final int SPAppTheme = 0x7f090001; 
       /**
        * RadioButton 样式
        */
       public static final int CustomRightRadioBtn = 0x7f090002;
    }

    public static final class id {
        public static final int backRepeatBtn=0x7f0c0070;
        public static final int browserItemIcon=0x7f0c0002;
        public static final int browserItemText=0x7f0c0003;
        public static final int browserTabHost=0x7f0c0001;
        public static final int brushesLayout=0x7f0c008e;
        public static final int cancelBtn=0x7f0c0075;
        public static final int color=0x7f0c008c;
        public static final int colorBtn=0x7f0c0072;
        public static final int confirm=0x7f0c008b;
        public static final int container=0x7f0c0006;
        public static final int delBtn=0x7f0c0076;
        public static final int delete=0x7f0c0060;
        public static final int deleteBtn=0x7f0c0073;
        public static final int editContent=0x7f0c0079;
        public static final int file_root=0x7f0c0008;
        public static final int font=0x7f0c008d;
        public static final int fontBtn=0x7f0c0071;
        public static final int fontSizeBtn=0x7f0c0078;
        public static final int fragment1=0x7f0c007a;
        public static final int freetextAnnot=0x7f0c0080;
        public static final int freetextToolbar=0x7f0c0074;
        public static final int id_listview=0x7f0c006b;
        public static final int id_tree=0x7f0c0066;
        public static final int id_treenode_icon=0x7f0c0063;
        public static final int id_treenode_label=0x7f0c0065;
        public static final int line=0x7f0c0064;
        public static final int listRadioButton=0x7f0c006a;
        public static final int listTextView=0x7f0c0069;
        public static final int list_view=0x7f0c0007;
        public static final int lowerButtons=0x7f0c0083;
        public static final int lowerLinear=0x7f0c0085;
        public static final int lowerSwitcher=0x7f0c0084;
        public static final int pageNumber=0x7f0c0088;
        public static final int pageSlider=0x7f0c0086;
        public static final int pdf_create_time=0x7f0c000b;
        public static final int pdf_icon=0x7f0c0009;
        public static final int pdf_name=0x7f0c000a;
        public static final int pdf_size=0x7f0c000c;
        public static final int repeatBtn=0x7f0c006f;
        public static final int saveBtn=0x7f0c0077;
        public static final int seekBar=0x7f0c0068;
        public static final int showFont=0x7f0c0067;
        public static final int sigTag=0x7f0c007e;
        public static final int signButton=0x7f0c0082;
        public static final int sign_fn=0x7f0c0089;
        public static final int switcher=0x7f0c007c;
        public static final int textAnnot=0x7f0c007f;
        public static final int topBarSign=0x7f0c007d;
        public static final int topBarSwitch=0x7f0c007b;
        public static final int topBarHandwriting=0x7f0c006d;
        public static final int writeAnnot=0x7f0c0081;
        public static final int confirmBtn = 0x7f0c006e;
        public static final int titleImage = 0x7f0c008a;	
        public static final int fieldFromEdit = 0x7f0c006c;
        public static final int bookMarkBtn = 0x7f0c0087;
    }

    public static final class drawable {
        public static final int a12_uplevel=0x7f020000;
        public static final int arrowup=0x7f020001;
        public static final int bg_edittext=0x7f020003;
        public static final int bg_edittext_focused=0x7f020004;
        public static final int bg_edittext_normal=0x7f020005;
        public static final int book_marker=0x7f020007;
        public static final int bottom_action_background=0x7f020008;
        public static final int button=0x7f02000c;
        public static final int c_brushescheckmark=0x7f020011;
        public static final int c_brushescheckmark_disabled=0x7f020012;
        public static final int c_redo=0x7f020013;
        public static final int c_redo_disabled=0x7f020014;
        public static final int c_undo=0x7f020015;
        public static final int c_undo_disabled=0x7f020016;
        public static final int combobox_radio=0x7f020018;
        public static final int combobox_radio_onfocus=0x7f020019;
        public static final int combobox_radio_onfocus_sel=0x7f02001a;
        public static final int combobox_radio_sel=0x7f02001b;
        public static final int combobox_radiobutton=0x7f02001c;
        public static final int darkdenim3=0x7f02001d;
        public static final int file=0x7f020034;
        public static final int folder=0x7f020035;
        public static final int h_folder_small=0x7f020037;
        public static final int ic_launcher=0x7f020038;
        public static final int icon_color=0x7f02003a;
        public static final int icon_confirm=0x7f02003b;
        public static final int icon_delete=0x7f02003c;
        public static final int icon_font=0x7f02003d;
        public static final int layout_border=0x7f020041;
        public static final int page_num=0x7f020044;
        public static final int round_button=0x7f020179;
        public static final int seek_progress=0x7f02017a;
        public static final int seek_thumb=0x7f02017b;
        public static final int siginvalid=0x7f02017d;
        public static final int sigvalid=0x7f02017e;
        public static final int sp_ic_launcher=0x7f02017f;
        public static final int textview_border=0x7f02018a;
        public static final int tool_addtext=0x7f02018b;
        public static final int tool_commenting=0x7f02018c;
        public static final int tool_fillsign=0x7f02018d;
        public static final int tool_handwriting=0x7f02018e;
        public static final int top_switcher_background=0x7f020190;
        public static final int tree_ec=0x7f020191;
        public static final int tree_ex=0x7f020192;
    }

    public static final class layout {
        public static final int file_browser=0x7f030005;
        public static final int file_browser_item=0x7f030006;
        public static final int sp_bookmark_item=0x7f030027;
        public static final int sp_bookmark_view=0x7f030028;
        public static final int sp_border_width=0x7f030029;
        public static final int sp_combobox_item=0x7f03002a;
        public static final int sp_combobox_listview=0x7f03002b;
        public static final int sp_fieldform_view=0x7f03002c;
        public static final int sp_file_browser=0x7f03002d;
        public static final int sp_file_browseritem=0x7f03002e;
        public static final int sp_handwriting_annot=0x7f03002f;
        public static final int sp_popup_view=0x7f030030;
        public static final int sp_reader_activity=0x7f030031;
        public static final int sp_reader_views=0x7f030032;
        public static final int sp_sign_menu=0x7f030033;
        public static final int sp_sign_views=0x7f030034;
    }

    public static final class string {
        public static final int add_comment_error=0x7f080020;
        public static final int btn_color_picker=0x7f080003;
        public static final int cancel=0x7f080005;
        public static final int clear=0x7f080010;
        public static final int color=0x7f080016;
        public static final int comment=0x7f080012;
        public static final int comment_pos=0x7f080027;
        public static final int comment_tip=0x7f080026;
        public static final int commentstip=0x7f080015;
        public static final int delete=0x7f080014;
        public static final int doc_no_bookmark=0x7f08002f;
        public static final int edit=0x7f080018;
        public static final int enter_cert_pwd=0x7f08001c;
        public static final int enter_password=0x7f080001;
        public static final int error_file=0x7f08001e;
        public static final int font_size=0x7f08002d;
        public static final int fontsize=0x7f080017;
        public static final int local=0x7f08001a;
        public static final int ok=0x7f080007;
        public static final int okay=0x7f080004;
        public static final int out_of_memory=0x7f08001b;
        public static final int password_error=0x7f080002;
        public static final int penwidth=0x7f08000f;
        public static final int postil=0x7f080011;
        public static final int recent=0x7f080019;
        public static final int redo=0x7f08000e;
        public static final int save=0x7f080013;
        public static final int save_file=0x7f08001d;
        public static final int select_font=0x7f080008;
        public static final int sign_d=0x7f08000c;
        public static final int sign_rect_sel=0x7f080029;
        public static final int sign_rect_small=0x7f08002a;
        public static final int sign_rect_tip=0x7f08002e;
        public static final int sign_saving=0x7f08002b;
        public static final int sign_v=0x7f08000b;
        public static final int sign_verify_1=0x7f080021;
        public static final int sign_verify_2=0x7f080022;
        public static final int sign_verify_3=0x7f080023;
        public static final int sign_verify_4=0x7f080024;
        public static final int sign_verify_5=0x7f080025;
        public static final int sign_verify_info=0x7f08001f;
        public static final int sign_verifying=0x7f08002c;
        public static final int signbtn=0x7f08000a;
        public static final int sp_app_name=0x7f080000;
        public static final int switch_font=0x7f080009;
        public static final int test=0x7f080006;
        public static final int text_comment_pos=0x7f080028;
        public static final int undo=0x7f08000d;
    }
}
