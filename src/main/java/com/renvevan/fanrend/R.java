package com.renvevan.fanrend;

/* 自动生成的文件。不要修改 */

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int backgroundbutton=0x7f020000;
        public static final int backgroundlogin=0x7f020001;
        public static final int backgroundlogon=0x7f020002;
        public static final int backgroundmenu=0x7f020003;
        public static final int bootopen=0x7f020004;
        public static final int closeapp=0x7f020005;
        public static final int home=0x7f020006;
        public static final int homepage=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int loginapp=0x7f020009;
        public static final int loginapppass=0x7f02000a;
        public static final int loginappuser=0x7f02000b;
        public static final int menuitemicon=0x7f02000c;
        public static final int shape=0x7f02000d;
        public static final int stateinfo=0x7f02000e;
    }
    public static final class id {
        public static final int action_settings=0x7f08001c;
        public static final int axCloseApp=0x7f080009;
        public static final int axFanRenMain=0x7f08001b;
        public static final int axLogonApp=0x7f08000a;
        public static final int axLogonNameImages=0x7f080003;
        public static final int axLogonNameText=0x7f080004;
        public static final int axLogonPassImages=0x7f080005;
        public static final int axLogonPassText=0x7f080006;
        public static final int axLogonTitleImage=0x7f080001;
        public static final int axLogonTitleText=0x7f080002;
        public static final int axMenuItemBar=0x7f080012;
        public static final int axMenuList=0x7f080011;
        public static final int axMessagebar=0x7f08000e;
        public static final int axStatusImage=0x7f080007;
        public static final int axStatusText=0x7f080008;
        public static final int axToolbar=0x7f08000b;
        public static final int axmainhome=0x7f08000c;
        public static final int axmaintitle=0x7f08000d;
        public static final int axstatusicon=0x7f08000f;
        public static final int axstatustitle=0x7f080010;
        public static final int menuitemicon=0x7f080013;
        public static final int menuitemtitle=0x7f080014;
        public static final int mwMessagebar=0x7f080018;
        public static final int mwToolbar=0x7f080015;
        public static final int mwmainhome=0x7f080016;
        public static final int mwmaintitle=0x7f080017;
        public static final int mwstatusicon=0x7f080019;
        public static final int mwstatustitle=0x7f08001a;
        public static final int nsFanRenMain=0x7f080000;
    }
    public static final class layout {
        public static final int applogin=0x7f030000;
        public static final int applogon=0x7f030001;
        public static final int maincontrol=0x7f030002;
        public static final int mainmenuitem=0x7f030003;
        public static final int mainworkspace=0x7f030004;
    }
    public static final class menu {
        public static final int login_app=0x7f070000;
        public static final int logon_app=0x7f070001;
        public static final int main_control=0x7f070002;
        public static final int main_work_space=0x7f070003;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int app_title=0x7f050002;
        public static final int boot_images=0x7f050004;
        public static final int boot_text=0x7f050005;
        public static final int hello_world=0x7f050003;
        public static final int title_activity_logon_app=0x7f050006;
        public static final int title_activity_main_control=0x7f050007;
        public static final int title_activity_main_work_space=0x7f050008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
