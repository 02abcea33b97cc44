package brirorio.holdings.agents;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int jin_cream = 0x7f05005f;

    public static int jin_gold = 0x7f050060;

    public static int jin_gold_dim = 0x7f050061;

    public static int jin_lacquer = 0x7f050062;

    public static int jin_red = 0x7f050063;

    public static int jin_surface = 0x7f050064;

    public static int jin_surface_hi = 0x7f050065;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_banner_testnet = 0x7f070079;

    public static int bg_bubble_agent = 0x7f07007a;

    public static int bg_bubble_user = 0x7f07007b;

    public static int bg_button_disabled = 0x7f07007c;

    public static int bg_button_primary = 0x7f07007d;

    public static int bg_card = 0x7f07007e;

    public static int bg_input = 0x7f07007f;

    public static int bg_seal = 0x7f070080;

    public static int ic_agents = 0x7f07008e;

    public static int ic_pack_abyss = 0x7f0700a0;

    public static int ic_pack_birch = 0x7f0700a1;

    public static int ic_pack_canopy = 0x7f0700a2;

    public static int ic_pack_chrome_flux = 0x7f0700a3;

    public static int ic_pack_desert_dune = 0x7f0700a4;

    public static int ic_pack_ember = 0x7f0700a5;

    public static int ic_pack_fern = 0x7f0700a6;

    public static int ic_pack_hologram = 0x7f0700a7;

    public static int ic_pack_ink_wash = 0x7f0700a8;

    public static int ic_pack_jade_gold = 0x7f0700a9;

    public static int ic_pack_jin_dynasty = 0x7f0700aa;

    public static int ic_pack_midnight_brass = 0x7f0700ab;

    public static int ic_pack_mono_ink = 0x7f0700ac;

    public static int ic_pack_moss = 0x7f0700ad;

    public static int ic_pack_mycelium = 0x7f0700ae;

    public static int ic_pack_neon_circuit = 0x7f0700af;

    public static int ic_pack_old_growth = 0x7f0700b0;

    public static int ic_pack_orbital = 0x7f0700b1;

    public static int ic_pack_riverstone = 0x7f0700b2;

    public static int ic_pack_sawmill = 0x7f0700b3;

    public static int ic_pack_shu_virtue = 0x7f0700b4;

    public static int ic_pack_solar_dawn = 0x7f0700b5;

    public static int ic_pack_vector_grid = 0x7f0700b6;

    public static int ic_pack_wei_iron = 0x7f0700b7;

    public static int ic_pack_wu_tide = 0x7f0700b8;
  }

  public static final class id {
    private id() {}

    public static int agent_chip = 0x7f080044;

    public static int agent_name = 0x7f080045;

    public static int agent_paymail = 0x7f080046;

    public static int agent_pin = 0x7f080047;

    public static int agent_seal = 0x7f080048;

    public static int agent_wallet = 0x7f080049;

    public static int agents_list = 0x7f08004a;

    public static int agents_offline = 0x7f08004b;

    public static int agents_scroll = 0x7f08004c;

    public static int agents_search = 0x7f08004d;

    public static int agents_sort = 0x7f08004e;

    public static int agents_status = 0x7f08004f;

    public static int buy_name = 0x7f080065;

    public static int buy_pseudonymous = 0x7f080066;

    public static int buy_result = 0x7f080067;

    public static int buy_search = 0x7f080068;

    public static int buy_testnet_button = 0x7f080069;

    public static int buy_type = 0x7f08006a;

    public static int buy_usd_button = 0x7f08006b;

    public static int chat_cancel = 0x7f080074;

    public static int chat_capabilities = 0x7f080075;

    public static int chat_export = 0x7f080076;

    public static int chat_header = 0x7f080077;

    public static int chat_history = 0x7f080078;

    public static int chat_input = 0x7f080079;

    public static int chat_messages = 0x7f08007a;

    public static int chat_scroll = 0x7f08007b;

    public static int chat_send = 0x7f08007c;

    public static int chat_voice = 0x7f08007d;

    public static int content = 0x7f08008a;

    public static int msg_speaker = 0x7f080115;

    public static int msg_text = 0x7f080116;

    public static int owner_id_diag = 0x7f08014f;

    public static int tab_agents = 0x7f0801a4;

    public static int tab_agents_indicator = 0x7f0801a5;

    public static int tab_agents_label = 0x7f0801a6;

    public static int tab_buy = 0x7f0801a7;

    public static int tab_buy_indicator = 0x7f0801a8;

    public static int tab_buy_label = 0x7f0801a9;

    public static int tab_chat = 0x7f0801aa;

    public static int tab_chat_indicator = 0x7f0801ab;

    public static int tab_chat_label = 0x7f0801ac;

    public static int welcome_begin = 0x7f0801e9;

    public static int welcome_root = 0x7f0801ea;
  }

  public static final class layout {
    private layout() {}

    public static int activity_agents = 0x7f0b001c;

    public static int item_agent = 0x7f0b002f;

    public static int item_message = 0x7f0b0030;

    public static int tab_agents = 0x7f0b006e;

    public static int tab_buy = 0x7f0b006f;

    public static int tab_chat = 0x7f0b0070;
  }

  public static final class string {
    private string() {}

    public static int agents_heading = 0x7f0e001b;

    public static int app_title = 0x7f0e001d;

    public static int buy_explainer = 0x7f0e0025;

    public static int buy_heading = 0x7f0e0026;

    public static int buy_name_hint = 0x7f0e0027;

    public static int buy_name_label = 0x7f0e0028;

    public static int buy_pseudonymous = 0x7f0e0029;

    public static int buy_testnet_button = 0x7f0e002a;

    public static int buy_type_label = 0x7f0e002b;

    public static int buy_usd_button_stubbed = 0x7f0e002c;

    public static int chat_cancel = 0x7f0e0037;

    public static int chat_hint = 0x7f0e0038;

    public static int chat_send = 0x7f0e0039;

    public static int tab_agents = 0x7f0e00b3;

    public static int tab_buy = 0x7f0e00b4;

    public static int tab_chat = 0x7f0e00b5;

    public static int testnet_banner = 0x7f0e00b6;

    public static int welcome_begin = 0x7f0e00b7;

    public static int welcome_body = 0x7f0e00b8;

    public static int welcome_title = 0x7f0e00b9;
  }

  public static final class style {
    private style() {}

    public static int Theme_Jin = 0x7f0f0227;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;
  }
}
