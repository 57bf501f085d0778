package com.evdanex.roadtravel;

/** GENERATED FILE, DO NOT MODIFY **/ public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fade_in = 2130771968;

    public static int fade_out = 2130771969;

    public static int slide_down_out = 2130771971;

    public static int slide_up_in = 2130771972;
  }

  public static final class color {
    private color() {}

    public static int black = 2130968578;

    public static int ic_launcher_background = 2130968581;

    public static int purple_200 = 2130968584;

    public static int purple_500 = 2130968585;

    public static int purple_700 = 2130968586;

    public static int teal_200 = 2130968587;

    public static int teal_700 = 2130968588;

    public static int white = 2130968591;
  }

  public static final class drawable {
    private drawable() {}

    public static int after_sales = 2131099649;

    public static int ai_travel = 2131099650;

    public static int air_wifi = 2131099651;

    public static int all_distance = 2131099652;

    public static int all_orders = 2131099653;

    public static int ancient_bed_fill = 2131099654;

    public static int ancient_gate_fill = 2131099655;

    public static int ancient_pic_fill = 2131099656;

    public static int arrow_texture = 2131099657;

    public static int attentions = 2131099658;

    public static int avatar_placholder = 2131099659;

    public static int best_tour_time = 2131099660;

    public static int chat_history = 2131099661;

    public static int chat_title_left = 2131099662;

    public static int chat_top = 2131099663;

    public static int close = 2131099664;

    public static int common_information = 2131099665;

    public static int cost = 2131099668;

    public static int details_top_right = 2131099669;

    public static int download_pdf = 2131099670;

    public static int drive = 2131099671;

    public static int dz = 2131099672;

    public static int empty_drawable = 2131099673;

    public static int from_to = 2131099674;

    public static int home_selected = 2131099675;

    public static int home_unselected = 2131099676;

    public static int ic_captcha_login = 2131099683;

    public static int ic_close_white = 2131099684;

    public static int ic_feedback = 2131099685;

    public static int ic_launcher_background = 2131099686;

    public static int ic_launcher_foreground = 2131099687;

    public static int ic_launcher_round = 2131099688;

    public static int ic_liked = 2131099689;

    public static int ic_payment_alipay = 2131099690;

    public static int ic_payment_unionpay = 2131099691;

    public static int ic_payment_wechat = 2131099692;

    public static int ic_phone_login = 2131099693;

    public static int ic_pwd_hide = 2131099694;

    public static int ic_pwd_login = 2131099695;

    public static int ic_pwd_show = 2131099696;

    public static int ic_unliked = 2131099697;

    public static int ic_user_login = 2131099698;

    public static int img_1 = 2131099700;

    public static int img_2 = 2131099701;

    public static int invite_code = 2131099702;

    public static int itinerary_collection = 2131099703;

    public static int last_login_bg = 2131099704;

    public static int login_bg = 2131099705;

    public static int login_bottom_logo = 2131099706;

    public static int login_text = 2131099707;

    public static int login_wx = 2131099708;

    public static int logo = 2131099709;

    public static int map_alr = 2131099710;

    public static int map_alr_blue = 2131099711;

    public static int map_alr_cyan = 2131099712;

    public static int map_alr_green = 2131099713;

    public static int map_alr_orange = 2131099714;

    public static int map_alr_pink = 2131099715;

    public static int map_alr_purple = 2131099716;

    public static int map_alr_red = 2131099717;

    public static int map_alr_yellow = 2131099718;

    public static int mini_clander = 2131099719;

    public static int mini_drive = 2131099720;

    public static int mini_scenes = 2131099721;

    public static int mx = 2131099722;

    public static int my_activity = 2131099723;

    public static int need_go = 2131099724;

    public static int need_pay = 2131099725;

    public static int package_icon = 2131099739;

    public static int pdf = 2131099740;

    public static int plan_card_lock = 2131099741;

    public static int plan_days = 2131099742;

    public static int plan_item_location = 2131099743;

    public static int points = 2131099744;

    public static int profile_selected = 2131099745;

    public static int profile_unselected = 2131099746;

    public static int secnes = 2131099747;

    public static int slogan = 2131099748;

    public static int splash_bottom = 2131099749;

    public static int splash_logo = 2131099750;

    public static int start_end = 2131099751;

    public static int view_pdf = 2131099752;

    public static int wish_list = 2131099753;

    public static int xinduihua = 2131099754;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_change_city = 2131361792;

    public static int ic_launcher = 2131361793;

    public static int ic_launcher_foreground = 2131361794;

    public static int ic_launcher_round = 2131361795;

    public static int ic_location = 2131361796;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427329;

    public static int payment_type_alipay = 2131427407;

    public static int payment_type_unionpay = 2131427408;

    public static int payment_type_wechat = 2131427409;
  }

  public static final class style {
    private style() {}

    public static int Theme_RoadTravel = 2131492881;

    public static int Theme_RoadTravel_Splash = 2131492882;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131623936;

    public static int data_extraction_rules = 2131623937;

    public static int file_paths = 2131623938;

    public static int network_security_config = 2131623939;
  }
}
