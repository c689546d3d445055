package com.welvalin.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Settings screen with five tabs. Every edit goes into a working copy: the w-prefixed fields and
 * the text strings. It reaches a config only through the persist method of the tab being left,
 * saved or closed. Because switchTab persists the tab being left, Cancel discards only the edits
 * on the tab that is open at that moment.
 */
@Environment(EnvType.CLIENT)
public class ChatTpSettingsScreen extends class_437 {
	// row labels
	private static final String DELAY_LABEL = "Chat Delay";
	private static final String DELAY_SUFFIX = "seconds";

	private static final String TYPE_LABEL = "Teleport Type";
	private static final String ENFORCED_LABEL = "Type Enforced";

	private static final String TP_AUTO_LABEL = "Automatically Send TPA";
	private static final String RETELEPORT_LABEL = "Reteleport Valid";
	private static final String HARD_CACHE_LABEL = "Hard Cache";
	private static final String PRIORITIZE_TP_LABEL = "Prioritize TP Requests";
	private static final String CHATTP_NOTIF_LABEL = "ChatTP Notifications";

	private static final String HERE_NOTIF_LABEL = "ChatTPHere Notifications";

	private static final String BALANCE_LABEL = "Display Player Data Overhead";
	private static final String PUBLIC_CHAT_LABEL = "Display Public Chat";
	private static final String CLEAN_CHATBOX_LABEL = "Clean Chatbox";
	private static final String GENERAL_NOTIF_LABEL = "General Notifications";
	private static final String STREAMER_MODE_LABEL = "Streamer Mode";
	private static final String BOUNTIES_LABEL = "Check Player Bounties";
	private static final String DONUT_ERRORS_LABEL = "Display DonutSMP Errors";
	private static final String TOTEM_LABEL = "Totem Counter";
	private static final String TEAM_TOOLTIP =
			"Players listed here are your team, shown with a [TEAM] tag, green in death messages, "
			+ "and are excluded from the totem counter. Names are shown in CAPS because they are matched "
			+ "without regard to case.";
	private static final String ADD_FRIENDS_TOOLTIP =
			"Closes settings, runs /friend, and adds everyone you are friends with (a mutual follow).";
	private static final String ADD_FOLLOWING_TOOLTIP =
			"Closes settings, runs /friend, and adds everyone you follow who is not already a friend. "
			+ "Use both buttons to add everyone you follow.";
	private static final String REMOVE_ALL_TOOLTIP =
			"Clears your entire team roster at once (asks for confirmation first).";
	private static final String APIKEY_LABEL = "API Key";
	private static final String APIKEY_ACTIVE_LABEL = "API KEY ACTIVE";
	private static final String COOLDOWN_LABEL = "Cache Cooldown (minutes, 0 = infinity)";
	private static final String ADD_CACHE_LABEL = "Add to cache";

	private static final String THRESHOLD_LABEL = "Market Threshold (120–500%)";
	private static final String NOTIFICATIONS_LABEL = "Market Notifications";

	private static final String MARKET_HINT_1 = "Reads shared live auction prices (updated every 5 minutes).";
	private static final String MARKET_HINT_2 = "Alerts you when a price exceeds the threshold % of its median.";

	// tooltips
	private static final String TYPE_TOOLTIP =
		    "Priority queues for messages you prefer. Duel Challenges (1v1 / ffa), Free Items (loot / free / base).";
	private static final String ENFORCED_TOOLTIP =
		    "When on, only senders matching the Teleport Type are queued at all. "
		  + "Teleport Type must not be No preference.";
	private static final String TP_AUTO_TOOLTIP =
			"Sends teleport requests when the player matches your region & dimension, "
					+ "otherwise deactivates ChatTP upon finding a target.";
	private static final String RETELEPORT_TOOLTIP =
			"When on, will save players in your region in a separate queue and "
					+ "occasionally attempt to re-teleport to them.";
	private static final String HARD_CACHE_TOOLTIP =
		    "When on (default), players cached 4+ times who have NEVER once been in your enabled region+dimension "
		  + "are auto-cached the moment you join, and rechecked whenever you change regions/dimensions. "
		  + "The cache history is saved to disk and recorded even while this is off.";
	private static final String PRIORITIZE_TP_TOOLTIP =
		    "When on (default), chat messages that never say \"tp\" or \"teleport\" go to a separate very-low-priority "
		  + "queue (dark orange), served only after the priority and normal queues are empty.";
	private static final String COOLDOWN_TOOLTIP =
			"How long a Cached player stays stored before ChatTP may queue them again. 0 = never. (Resets on rejoin)";
	private static final String ADD_CACHE_TOOLTIP =
			"Manually add a player to the Cached list; ChatTP will exclude them until the cache cooldown expires.";

	private static final String DELAY_TOOLTIP =
			"Seconds to wait between ChatTPHere broadcasts (not exact; the cooldown is jittered to prevent bot behavior).";
	private static final String BALANCE_TOOLTIP =
			"Appends every nearby player's balance to their name tag. Hold the expand-stats key (J) to swap it for their full stats.";
	private static final String PUBLIC_CHAT_TOOLTIP =
			"When disabled, public chat is hidden from your chat window. ChatTP still reads it.";
	private static final String CLEAN_CHATBOX_TOOLTIP =
			"When enabled (default), the mod recolours chat — death messages, pay/tpa/delivery lines, and public-chat names. "
			+ "Disable to leave every chat line exactly as the server sent it.";
	private static final String GENERAL_NOTIF_TOOLTIP =
			"Master switch for [Donutils] notifications. Market, ChatTP, and ChatTPHere alerts each have their own "
			+ "sub-toggle (in their tabs) under this one.";
	private static final String STREAMER_MODE_TOOLTIP =
			"Overrides every notification setting off: no [Donutils] chat lines, no ChatTP/ChatTPHere status text "
			+ "or overlays, no Market alerts. Everything keeps running in the background — only the on-screen tells "
			+ "are hidden. Also disables the instant /rtp keybind (N). Turning this ON asks for confirmation; turning it OFF does not.";
	private static final String STREAMER_MODE_CONFIRM_DESC =
			"By turning on streamer mode, all donutils notifications will be off. It will be difficult to tell when "
			+ "something is on or off. The instant /rtp keybind (N) will also stop working while streamer mode is active.";
	private static final String CHATTP_NOTIF_TOOLTIP =
			"Turn off ChatTP's own notifications — the per-target cache/logged lines, the no-public-chat warning, and "
			+ "the combat/damage cut-offs. The General Notifications master switch still applies.";
	private static final String HERE_NOTIF_TOOLTIP =
			"Turn off ChatTPHere's \"Sent message …\" notifications. The General Notifications master switch still applies.";
	private static final String BOUNTIES_TOOLTIP =
			"Shows players bounties (using /bounty) above their name tag.";
	private static final String TOTEM_TOOLTIP =
			"Displays the amount of totem pops above players' heads. Does not count your own totems.";
	private static final String DONUT_ERRORS_TOOLTIP =
			"When enabled, the DonutSMP replies the mod provokes itself — /tpa errors, /bal and /bounty answers — stay visible "
			+ "in chat instead of being hidden. It is recommended to keep this disabled.";
	private static final String THRESHOLD_TOOLTIP =
			"Alert once an item's current price passes this percent of its median. Limits: 120–500%";
	private static final String MARKET_NOTIF_TOOLTIP =
			"Posts a chat alert when a tracked item's price passes the threshold. Each item alerts at most once a minute.";

	// suffixes for the region / dimension toggle buttons
	private static final String CHECK = " ✔";
	private static final String CROSS = " ✗";
	private static final int ORANGE = 0xFFFFA500;
	// grey when disabled label text
	private static final int GRAYED_LABEL = 0xFF808080;
	// red when unavailable due to mc version
	private static final int UNAVAILABLE_RED = 0xFFFF5555;
	private static final int HINT_GRAY = 0xFFAAAAAA;
	// green status text
	private static final int ACTIVE_GREEN = 0xFF55FF55;
	// streamer mode gradient
	private static final int STREAMER_GRADIENT_START = 0xFFFFD9A0;
	private static final int STREAMER_GRADIENT_END = 0xFFFFA500;
	
	// internal text paddings
	private static final int INNER_PAD = 6; 
	// gap between label and widget, also header→content
	private static final int GAP = 4;        
	// gap between two buttons in same row
	private static final int COL_GAP = 6;   
	// button / widget height
	private static final int ROW_H = 20;   
	// subtitle height (text centred)
	private static final int SUB_H = 14;  
	// vertical space between consecutive rows
	private static final int ROW_GAP = 4;   
	// drawn extra before each sub-title
	private static final int SECTION_GAP = 4;      
	// text baseline so visually centred
	private static final int LABEL_NUDGE = 1;      
	// single-line text field height
	private static final int WIDGET_H = 18;
	// button height
	private static final int BUTTON_H = 20;
	// delete buttons width
	private static final int DELETE_W = 52;
	// tiny head size in team tab
	private static final int HEAD_SIZE = 16;       
	// add button width in cache
	private static final int ADD_BTN_W = 44; 

	// y of the tab row at the top of the screen
	private static final int TAB_Y = 22;         
	// scrollable content panel top edge
	private static final int CONTENT_TOP = 44;      

	// enumerates all possible pages
	@Environment(EnvType.CLIENT)
	private enum Tab { CHATTP, CHATTPHERE, TEAM, GENERAL, MARKET }

	private static final String[] REGION_LABELS = {
			"NA West", "NA East", "EU Central", "EU West", "Asia", "Oceania"
	};
	private static final String[] DIMENSION_LABELS = {
			"Overworld", "Nether", "End"
	};

	private final class_437 parent;
	private final ChatTpController controller;

	private Tab currentTab = Tab.GENERAL;

	// chattp tab values

	private ChatTpConfig.TeleportType wTeleportType;
	// type enforced
	private boolean wEnforced;
	// automatically send tpa
	private boolean wTpAuto;
	// reteleport valid
	private boolean wReteleport;
	// hard cache
	private boolean wHardCache;
	// prioritize "tp"/"teleport" messages
	private boolean wPrioritizeTp;
	// chattp notifications
	private boolean wChatTpNotifications;
	// kept as text and only parsed
	// when writing to config
	private String cooldownText;
	// region + dimension filters
	private final boolean[] wRegions = new boolean[REGION_LABELS.length];
	private final boolean[] wDimensions = new boolean[DIMENSION_LABELS.length];
	// working copy of the chattphere phrases
	private final List<String> phrases;
	// chat delay as typed
	// in the chattphere tab
	private String delayText;
	// chattphere notifications
	private boolean wHereNotifications;
	// working copy of the team roster
	private final List<String> teamMembers;
	// general tab values
	private boolean wDisplayBalance;
	private boolean wDisplayPublicChat;
	private boolean wCleanChatbox;
	private boolean wGeneralNotifications;
	private boolean wStreamerMode;
	private boolean wCheckBounties;
	private boolean wDisplayDonutErrors;
	private boolean wTotemCounter;
	// working copy of the api key
	private String apiKeyText;
	// market tab values
	private String thresholdText;
	private boolean wNotifications;

	/**
	 * Cleared on every init. These widgets get input through method_25429 but are drawn only by
	 * the clipped loop in render.
	 */
	private final List<class_339> scrollWidgets = new ArrayList<>();

	// frame geometry (one scrollable panel per tab)
	private int frameX;
	private int frameWidth;
	private int scrollTop;
	private int scrollBottom;
	private int scrollOffset;
	private int maxScroll;

	// scrolling widgets for chattp tab
	private class_4185 typeButton;
	private class_4185 enforcedButton;
	private class_4185 tpAutoButton;
	private class_4185 reteleportButton;
	private class_4185 hardCacheButton;
	private class_4185 prioritizeTpButton;
	private class_4185 chatTpNotificationsButton;
	private class_342 cooldownField;
	private class_342 cacheField;
	private class_4185 cacheAddButton;
	private final class_4185[] regionButtons = new class_4185[REGION_LABELS.length];
	private final class_4185[] dimensionButtons = new class_4185[DIMENSION_LABELS.length];

	// plain text label drawn left of a control
	@Environment(EnvType.CLIENT)
	private record Label(String text, int x, int y, int color, boolean gradient) {
		Label(String text, int x, int y, int color) { this(text, x, y, color, false); }
	}

	// info for small player head in team tab
	@Environment(EnvType.CLIENT)
	private record Head(String username, int x, int y) {}

	private final List<Label> chatTpLabels = new ArrayList<>();
	private final List<Label> generalLabels = new ArrayList<>();
	private final List<Label> marketLabels = new ArrayList<>();
	private final List<Label> teamLabels = new ArrayList<>();
	private final List<Head> teamHeads = new ArrayList<>();

	// chattphere tab
	// chat delay is pinned above the frame
	// so it's never scrolled away
	// ↓ this is its pixel y range
	private int pinnedTop;
	private int pinnedBottom;
	private int textboxW;
	private int addW;
	private class_342 delayField;
	private class_4185 hereNotificationsButton;
	/**
	 * Empty until the ChatTPHere tab is built, so the sync loops do nothing before then.
	 */
	private class_342[] phraseFields = new class_342[0];
	private class_4185[] deleteButtons = new class_4185[0];
	private class_4185 addButton;

	// team tab
	// one text box per teammate plus a delete button
	// followed by the add and remove-all buttons
	private class_342[] memberFields = new class_342[0];
	private class_4185[] memberDeleteButtons = new class_4185[0];
	private class_4185 memberAddButton;
	private class_4185 memberRemoveAllButton;
	private class_4185 addFriendsButton;
	private class_4185 addFollowingButton;

	// general tab
	private class_4185 balanceButton;
	private class_4185 publicChatButton;
	private class_4185 cleanChatboxButton;
	private class_4185 generalNotificationsButton;
	private class_4185 streamerModeButton;
	private class_4185 bountiesButton;
	private class_4185 donutErrorsButton;
	private class_4185 totemCounterButton;
	private class_4185 resetAllButton;
	// nulled when key is active
	private class_342 apiKeyField;
	// shown when active
	private class_4185 apiKeyEditButton;
	// tracks if user clicked edit (fork to field)
	private boolean apiKeyEditing;

	// market tab
	private class_342 thresholdField;
	private class_4185 notificationsButton;

	// tab buttons referenced after init
	private class_4185 tabMarket;
	private class_4185 tabChatTp;

	public ChatTpSettingsScreen(class_437 parent, ChatTpController controller) {
		super(class_2561.method_43470("Donutils").method_27692(class_124.field_1067).method_54663(ORANGE));
		this.parent = parent;
		this.controller = controller;

		ChatTpConfig cfg = ChatTpConfig.get();

		this.wTeleportType = cfg.teleportType;
		this.wEnforced = cfg.preferenceEnforced;
		this.wTpAuto = cfg.tpAuto;
		this.wReteleport = cfg.reteleportValid;
		this.wHardCache = cfg.hardCache; 
		this.wPrioritizeTp = cfg.prioritizeTpRequests;
		this.wChatTpNotifications = cfg.chatTpNotifications;
		this.cooldownText = Integer.toString(cfg.cacheCooldownMinutes);
		wRegions[0] = cfg.naWest;
		wRegions[1] = cfg.naEast;
		wRegions[2] = cfg.euCentral;
		wRegions[3] = cfg.euWest;
		wRegions[4] = cfg.asia;
		wRegions[5] = cfg.oceania;
		wDimensions[0] = cfg.overworld;
		wDimensions[1] = cfg.nether;
		wDimensions[2] = cfg.end;
		this.wDisplayBalance = cfg.displayPlayerBalance;
		this.wDisplayPublicChat = cfg.displayPublicChat;
		this.wCleanChatbox = cfg.cleanChatbox;
		this.wGeneralNotifications = cfg.generalNotifications;
		this.wStreamerMode = cfg.streamerMode;
		this.wCheckBounties = cfg.checkBounties;
		this.wDisplayDonutErrors = cfg.displayDonutErrors;
		this.wTotemCounter = cfg.totemCounter;
		// A null key becomes "", so the field and the save path never see null.
		this.apiKeyText = cfg.donutApiKey == null ? "" : cfg.donutApiKey;
		// start collapsed when a key is saved, otherwise open for entry
		this.apiKeyEditing = !DonutApi.isUsable();

		// copy of the list so editing here does not touch the config directly
		// until it gets saved

		ChatTpHereConfig here = ChatTpHereConfig.get();
		this.phrases = new ArrayList<>(here.phrases);
		// pad with empty rows so at least three rows show
		while (phrases.size() < ChatTpHereConfig.MIN_PHRASES) phrases.add("");
		this.delayText = formatDelay(here.chatDelaySeconds);
		this.wHereNotifications = here.hereNotifications;

		this.teamMembers = new ArrayList<>(TeamConfig.get().members);

		MarketConfig market = MarketConfig.get();
		// Stored with "%" so the field starts in the same form that persistMarket writes back.
		this.thresholdText = market.thresholdPercent + "%";
		this.wNotifications = market.notificationsEnabled;
	}

	@Override
	protected void method_25426() {
		scrollWidgets.clear();

		// The frame is 40 px narrower than the window, capped at 360, and centred. A window 320
		// wide gives a 280 frame at x 20.
		frameWidth = Math.min(this.field_22789 - 40, 360);
		frameX = (this.field_22789 - frameWidth) / 2;
		int buttonY = this.field_22790 - 30;
		scrollBottom = buttonY - 8;

		int tabX = 8;
		class_4185 tabGeneral = class_4185.method_46430(class_2561.method_43470("General"),
				b -> switchTab(Tab.GENERAL)).method_46434(tabX, TAB_Y, 70, WIDGET_H).method_46431();
		// The open tab's button is greyed, which marks the current tab; a click on it would do
		// nothing anyway.
		tabGeneral.field_22763 = currentTab != Tab.GENERAL;
		this.method_37063(tabGeneral);
		tabX += 74;

		tabMarket = class_4185.method_46430(class_2561.method_43470("Market"),
				b -> switchTab(Tab.MARKET)).method_46434(tabX, TAB_Y, 64, WIDGET_H).method_46431();
		tabMarket.field_22763 = currentTab != Tab.MARKET;
		this.method_37063(tabMarket);
		tabX += 68;

		class_2561 chatTpTabText = ChatTpController.UNAVAILABLE
				? class_2561.method_43473() : class_2561.method_43470("ChatTP");
		tabChatTp = class_4185.method_46430(chatTpTabText,
				b -> switchTab(Tab.CHATTP)).method_46434(tabX, TAB_Y, 70, WIDGET_H).method_46431();
		// While unavailable this button is never active, so the ChatTP tab cannot be opened from
		// here.
		tabChatTp.field_22763 = ChatTpController.UNAVAILABLE ? false : currentTab != Tab.CHATTP;
		if (ChatTpController.UNAVAILABLE) {
			tip(tabChatTp, "ChatTP cannot be used on Minecraft "
				+ ChatTpVersion.detectedVersion() + ". It requires 1.21.5 or earlier "
				+ "(1.21.6+ removed the region data ChatTP reads) — downgrade your "
				+ "loader to use this feature.");
		}
		this.method_37063(tabChatTp);
		tabX += 74;

		class_4185 tabHere = class_4185.method_46430(class_2561.method_43470("ChatTPHere"),
				b -> switchTab(Tab.CHATTPHERE)).method_46434(tabX, TAB_Y, 96, WIDGET_H).method_46431();
		tabHere.field_22763 = currentTab != Tab.CHATTPHERE;
		this.method_37063(tabHere);
		tabX += 100;

		class_4185 tabTeam = class_4185.method_46430(class_2561.method_43470("Team"),
				b -> switchTab(Tab.TEAM)).method_46434(tabX, TAB_Y, 54, WIDGET_H).method_46431();
		tabTeam.field_22763 = currentTab != Tab.TEAM;
		this.method_37063(tabTeam);

		if (currentTab == Tab.CHATTP) {
			scrollTop = CONTENT_TOP;
			initChatTpTab();
		} else if (currentTab == Tab.CHATTPHERE) {
			pinnedTop = CONTENT_TOP;
			// The pinned block holds two rows (delay field and notifications toggle) plus a GAP:
			// 44 + 2*24 + 4 = 96. The scroll panel starts INNER_PAD below it at 102, so the pinned
			// widgets never overlap the phrase rows.
			pinnedBottom = pinnedTop + 2 * (ROW_H + ROW_GAP) + GAP;
			scrollTop = pinnedBottom + INNER_PAD;
			initHereTab();
		} else if (currentTab == Tab.TEAM) {
			scrollTop = CONTENT_TOP;
			initTeamTab();
		} else if (currentTab == Tab.GENERAL) {
			scrollTop = CONTENT_TOP;
			initGeneralTab();
		} else {
			scrollTop = CONTENT_TOP;
			initMarketTab();
		}

		// Each tab's init recomputes maxScroll. An offset kept from a taller layout or a larger
		// window is therefore pulled back into 0..maxScroll before the first layout.
		scrollOffset = clamp(scrollOffset, 0, maxScroll);
		layoutScroll();

		int bw = 150;
		int bg = 10;
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"),
				b -> cancelWithoutSaving()).method_46434(this.field_22789 / 2 - bw - bg / 2, buttonY, bw, ROW_H).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Save Changes"),
				b -> saveAndClose()).method_46434(this.field_22789 / 2 + bg / 2, buttonY, bw, ROW_H).method_46431());
	}

	private void initChatTpTab() {

		int rowButtonW = 90;
		for (ChatTpConfig.TeleportType t : ChatTpConfig.TeleportType.values()) {
			// Wide enough for the longest teleport type name plus 12 px, and never under 90. All
			// ChatTP toggles share this width so they line up on the right edge.
			rowButtonW = Math.max(rowButtonW, this.field_22793.method_1727(t.getDisplayName().getString()) + 12);
		}

		// teleport type: a single button that cycles
		// through the types on click
		typeButton = class_4185.method_46430(teleportTypeMessage(), b -> {
			// Steps through the enum in declaration order and wraps, so the last type goes back to
			// the first.
			wTeleportType = ChatTpConfig.TeleportType.values()[(wTeleportType.ordinal() + 1) % ChatTpConfig.TeleportType.values().length];
			b.method_25355(teleportTypeMessage());
			updateEnforcedAvailability();
		}).method_46434(0, 0, rowButtonW, ROW_H).method_46431();
			tip(typeButton, TYPE_TOOLTIP);
		addScroll(typeButton);

		enforcedButton = toggleButton(rowButtonW, () -> onOff(wEnforced),
				() -> wEnforced = !wEnforced, ENFORCED_TOOLTIP);
		prioritizeTpButton = toggleButton(rowButtonW, () -> onOff(wPrioritizeTp),
				() -> wPrioritizeTp = !wPrioritizeTp, PRIORITIZE_TP_TOOLTIP);
		tpAutoButton = toggleButton(rowButtonW, () -> onOff(wTpAuto),
				() -> wTpAuto = !wTpAuto, TP_AUTO_TOOLTIP);
		reteleportButton = toggleButton(rowButtonW, () -> onOff(wReteleport),
				() -> wReteleport = !wReteleport, RETELEPORT_TOOLTIP);
		hardCacheButton = toggleButton(rowButtonW, () -> onOff(wHardCache),
				() -> wHardCache = !wHardCache, HARD_CACHE_TOOLTIP);
		chatTpNotificationsButton = toggleButton(rowButtonW, this::chatTpNotificationsMessage,
				() -> wChatTpNotifications = !wChatTpNotifications, CHATTP_NOTIF_TOOLTIP);
		// Needs enforcedButton to exist, so it runs only after the toggles are built. Only the
		// button's active state follows the type; wEnforced keeps its value while the button is
		// greyed.
		updateEnforcedAvailability();

		// cooldown & add to cache
		cooldownField = new class_342(this.field_22793, 0, 0, 60, WIDGET_H,       
				class_2561.method_43470("Cache Cooldown"));
		cooldownField.method_1880(4);
		cooldownField.method_1852(cooldownText);
		cooldownField.method_1890(s -> s.matches("\\d{0,4}"));
		tip(cooldownField, COOLDOWN_TOOLTIP);
		addScroll(cooldownField);

		cacheField = new class_342(this.field_22793, 0, 0, 60, WIDGET_H, class_2561.method_43470(ADD_CACHE_LABEL));
		cacheField.method_1880(16);
		// valid minecraft usernames only
		cacheField.method_1890(s -> s.matches("[A-Za-z0-9_]{0,16}"));
		tip(cacheField, ADD_CACHE_TOOLTIP);
		addScroll(cacheField);

		cacheAddButton = class_4185.method_46430(class_2561.method_43470("Add"), b -> addToCache())
				.method_46434(0, 0, ADD_BTN_W, WIDGET_H).method_46431();
		tip(cacheAddButton, ADD_CACHE_TOOLTIP);
		addScroll(cacheAddButton);

		for (int i = 0; i < REGION_LABELS.length; i++) {
			int idx = i;
			regionButtons[i] = class_4185.method_46430(regionMessage(idx), b -> {
				wRegions[idx] = !wRegions[idx];
				b.method_25355(regionMessage(idx));
			}).method_46431();
			addScroll(regionButtons[i]);
		}
		for (int i = 0; i < DIMENSION_LABELS.length; i++) {
			int idx = i;
			dimensionButtons[i] = class_4185.method_46430(dimensionMessage(idx), b -> {
				wDimensions[idx] = !wDimensions[idx];
				b.method_25355(dimensionMessage(idx));
			}).method_46431();
			addScroll(dimensionButtons[i]);
		}

		// on an unsupported minecraft version every chattp control except
		// the notifications toggle is greyed out and can't be changed
		if (ChatTpController.UNAVAILABLE) {
			// Must stay after updateEnforcedAvailability, which would otherwise switch the
			// enforced button back on whenever the teleport type is not NO_PREFERENCE.
			typeButton.field_22763 = false;
			enforcedButton.field_22763 = false;
			prioritizeTpButton.field_22763 = false;
			tpAutoButton.field_22763 = false;
			reteleportButton.field_22763 = false;
			hardCacheButton.field_22763 = false;
			cooldownField.method_1888(false);
			cacheField.method_1888(false);
			cacheAddButton.field_22763 = false;
			for (class_4185 region : regionButtons) region.field_22763 = false;
			for (class_4185 dimension : dimensionButtons) dimension.field_22763 = false;
		}

		// total height of the option rows, sections and cache row
		int contentHeight = 388;
		// The visible height is scrollBottom - scrollTop. In a window 240 high, scrollBottom = 240
		// - 30 - 8 = 202 and scrollTop = 44, so 158 px show and maxScroll = 388 - 158 = 230. It is
		// never negative, so a tall window simply has nothing to scroll.
		maxScroll = Math.max(0, contentHeight - (scrollBottom - scrollTop));
	}

	private void layoutChatTp() {
		chatTpLabels.clear();

		int innerX = frameX + INNER_PAD;
		int innerW = frameWidth - 2 * INNER_PAD;
		// Three equal columns separated by two COL_GAPs. With frameWidth 360, innerW is 348 and
		// colW is (348 - 12) / 3 = 112.
		int colW = (innerW - 2 * COL_GAP) / 3;
		int fontH = 9;
		int y = scrollTop + INNER_PAD - scrollOffset;

		// labels of the feature rows turn grey when chattp is
		// unavailable; the notifications row always stays orange
		int feat = ChatTpController.UNAVAILABLE ? GRAYED_LABEL : ORANGE;
		y = chatTpOptionRow(CHATTP_NOTIF_LABEL, chatTpNotificationsButton,
			innerX, y, fontH, ORANGE);
		y = chatTpOptionRow(TYPE_LABEL, typeButton, innerX, y, fontH, feat);
		y = chatTpOptionRow(ENFORCED_LABEL, enforcedButton, innerX, y, fontH, feat);
		y = chatTpOptionRow(PRIORITIZE_TP_LABEL, prioritizeTpButton, innerX, y, fontH, feat);
		y = chatTpOptionRow(TP_AUTO_LABEL, tpAutoButton, innerX, y, fontH, feat);
		y = chatTpOptionRow(RETELEPORT_LABEL, reteleportButton, innerX, y, fontH, feat);
		y = chatTpOptionRow(HARD_CACHE_LABEL, hardCacheButton, innerX, y, fontH, feat);

		// region filters sub header with three equal width buttons
		// per row and even space
		y = placeSubtitle(chatTpLabels, "Regions", y, false, feat);
		y = placeRow(y, innerX, colW, regionButtons[0], regionButtons[1], regionButtons[2]);
		y = placeRow(y, innerX, colW, regionButtons[3], regionButtons[4], regionButtons[5]);

		// dimension filters
		y = placeSubtitle(chatTpLabels, "Dimensions", y, false, feat);
		y = placeRow(y, innerX, colW, dimensionButtons[0], dimensionButtons[1], dimensionButtons[2]);

		// cooldown & add to cache
		y = placeSubtitle(chatTpLabels, COOLDOWN_LABEL, y, false, feat);
		y = placeRow(y, innerX, colW, cooldownField);

		// manual add: text field + an "Add" button,
		// side by side after the subtitle
		y = placeSubtitle(chatTpLabels, ADD_CACHE_LABEL, y, false, feat);
		placeCacheRow(y, innerX, innerW);
	}

	// cache row: a text box filling the available width with a fixed width "Add" button after it
	private void placeCacheRow(int y, int x0, int innerW) {
		// A widget counts as within when any part of it overlaps the panel. The flag set here is
		// also what the render loop checks before drawing a scroll widget.
		boolean within = y + WIDGET_H > scrollTop && y < scrollBottom;
		// The field takes whatever the Add button and the gap leave: innerW 348 gives 348 - 44 - 4
		// = 300.
		int boxW = innerW - ADD_BTN_W - GAP;
		cacheField.method_46421(x0);
		cacheField.method_46419(y);
		cacheField.method_25358(boxW);
		cacheField.field_22764 = within;
		cacheAddButton.method_46421(x0 + boxW + GAP);
		cacheAddButton.method_46419(y);
		cacheAddButton.field_22764 = within;
	}

	private void addToCache() {
		// With no controller nothing happens. The field is cleared only when the controller
		// accepts the name, so a rejected name stays for correction.
		if (controller != null && controller.addToCacheManually(cacheField.method_1882())) {
			cacheField.method_1852("");
		}
	}

	// one toggle option row: the button sits right-aligned in the row,
	// with its label on the left
	// `y` is the row top. returns the top of the
	// next row
	private int chatTpOptionRow(String label, class_4185 button, int innerX, int y,
			int fontH, int color) {
			boolean within = y + ROW_H > scrollTop && y < scrollBottom;
		button.method_46421(frameX + frameWidth - INNER_PAD - button.method_25368());
		button.method_46419(y);
		button.field_22764 = within;
		// Centres the 9 px text in the 20 px row: (20 - 9) / 2 = 5, and the nudge puts the label 6
		// px below the row top.
		chatTpLabels.add(new Label(label, innerX, y + (ROW_H - fontH) / 2 + LABEL_NUDGE, color));
		return y + ROW_H + ROW_GAP;
	}

	// label drawn above a sub section
	// SECTION_GAP pixels above (except for the first), GAP pixels underneath
	// returning new y
	private int placeSubtitle(List<Label> into, String text, int y, boolean first) {
		return placeSubtitle(into, text, y, first, ORANGE);
	}
	// subtitle with custom color (grey when unavailable)
	private int placeSubtitle(List<Label> into, String text, int y, boolean first, int color) {
		if (!first) y += SECTION_GAP;
		into.add(new Label(text, frameX + INNER_PAD, y + (SUB_H - 9) / 2, color));
		return y + SUB_H + GAP;
	}

	// places a row of equal-width widgets beginning at x0,
	// COL_GAP between widgets, ROW_GAP below the row
	private int placeRow(int y, int x0, int eachWidth, class_339... rowWidgets) {
		boolean withinFrame = y + ROW_H > scrollTop && y < scrollBottom;
		for (int i = 0; i < rowWidgets.length; i++) {
			class_339 w = rowWidgets[i];
			w.method_46421(x0 + i * (eachWidth + COL_GAP)); 
			w.method_46419(y);
			w.method_25358(eachWidth);
			w.field_22764 = withinFrame;
		}
		return y + ROW_H + ROW_GAP;
	}

	private void updateEnforcedAvailability() {
		enforcedButton.field_22763 = wTeleportType != ChatTpConfig.TeleportType.NO_PREFERENCE;
	}

	// ===== state-derived messages =====

	private class_2561 teleportTypeMessage() {
		return wTeleportType.getDisplayName();
	}

	// green tick / red cross
	// for enabled/disabled region and dimension buttons
	private class_2561 regionMessage(int i) {
		boolean on = wRegions[i];
		return class_2561.method_43470(REGION_LABELS[i] + (on ? CHECK : CROSS))
				.method_27692(on ? class_124.field_1060 : class_124.field_1061);
	}

	private class_2561 dimensionMessage(int i) {
		boolean on = wDimensions[i];
		return class_2561.method_43470(DIMENSION_LABELS[i] + (on ? CHECK : CROSS))
				.method_27692(on ? class_124.field_1060 : class_124.field_1061);
	}
	
	// button label for chattp notifications
	private class_2561 chatTpNotificationsMessage() {
		return onOff(wChatTpNotifications);
	}

	// ===== saving =====

	private void syncChatTpFields() {
		if (cooldownField != null) this.cooldownText = cooldownField.method_1882();
	}

	private void persistChatTp() {
		syncChatTpFields();
		ChatTpConfig cfg = ChatTpConfig.get();
		cfg.teleportType = wTeleportType;
		cfg.preferenceEnforced = wEnforced;
		cfg.prioritizeTpRequests = wPrioritizeTp;
		cfg.tpAuto = wTpAuto;
		cfg.reteleportValid = wReteleport;
		cfg.hardCache = wHardCache;
		cfg.chatTpNotifications = wChatTpNotifications;
		// Empty text keeps the previous cooldown instead of becoming 0, which the label defines as
		// infinity. The field filter already limits typing to four digits, so the upper clamp
		// matters only for values that were not typed here.
		cfg.cacheCooldownMinutes = clamp(parseIntOr(cooldownText, cfg.cacheCooldownMinutes), 0, 9999);
		// Written back so the rebuilt field shows exactly what was stored.
		this.cooldownText = Integer.toString(cfg.cacheCooldownMinutes);
		cfg.naWest = wRegions[0];
		cfg.naEast = wRegions[1];
		cfg.euCentral = wRegions[2];
		cfg.euWest = wRegions[3];
		cfg.asia = wRegions[4];
		cfg.oceania = wRegions[5];
		cfg.overworld = wDimensions[0];
		cfg.nether = wDimensions[1];
		cfg.end = wDimensions[2];
		ChatTpConfig.save();
		// re-apply hard cache rules with the new settings
		if (controller != null) controller.applyHardCache();
	}

	// chattphere tab
	private void initHereTab() {
		int innerX = frameX + INNER_PAD;
		int innerW = frameWidth - 2 * INNER_PAD;
		textboxW = innerW - DELETE_W - GAP;
		addW = textboxW;

		// chat delay field placed right of its label
		int labelW = this.field_22793.method_1727(DELAY_LABEL);
		int delayX = innerX + labelW + GAP;
		// reserve room for the "seconds" suffix
		// at the end
		int suffixRoom = this.field_22793.method_1727(DELAY_SUFFIX) + 8;
		// At most 80 wide, and narrower on small frames so the "seconds" suffix still fits before
		// the right padding.
		int delayFieldW = Math.min(80, frameX + frameWidth - INNER_PAD - delayX - suffixRoom);
		// delay field sits near the top
		// of the pinned panel
		int delayY = pinnedTop + 3;
		delayField = new class_342(this.field_22793, delayX, delayY, delayFieldW, WIDGET_H,
				class_2561.method_43470(DELAY_LABEL));
		delayField.method_1880(8);
		delayField.method_1852(delayText);
		tip(delayField, DELAY_TOOLTIP);
		this.method_37063(delayField);

		// ChatTPHere notifications toggle, right under the delay row
		int hereNotifW = 90;
		hereNotificationsButton = class_4185.method_46430(hereNotificationsMessage(), b -> {
			wHereNotifications = !wHereNotifications;
			b.method_25355(hereNotificationsMessage());
		}).method_46434(frameX + frameWidth - INNER_PAD - hereNotifW,
				pinnedTop + ROW_H + ROW_GAP + GAP, hereNotifW, BUTTON_H).method_46431();
		tip(hereNotificationsButton, HERE_NOTIF_TOOLTIP);
		this.method_37063(hereNotificationsButton);

		int n = phrases.size();
		phraseFields = new class_342[n];
		deleteButtons = new class_4185[n];

		for (int i = 0; i < n; i++) {
			int idx = i;
			// Placeholder position; layoutHere sets the real coordinates every frame.
			class_342 field = new class_342(this.field_22793, innerX, scrollTop, textboxW, WIDGET_H,
					class_2561.method_43470("Phrase"));
			field.method_1880(256);
			field.method_1852(phrases.get(i));
			addScroll(field);
			phraseFields[i] = field;

			class_4185 delete = class_4185.method_46430(class_2561.method_43470("Delete"), b -> deletePhrase(idx))
					.method_46434(0, 0, DELETE_W, WIDGET_H).method_46431();
			// at least three phrases must remain
			delete.field_22763 = n > ChatTpHereConfig.MIN_PHRASES;
			addScroll(delete);
			deleteButtons[i] = delete;
		}

		addButton = class_4185.method_46430(class_2561.method_43470("Add new phrase"), b -> addPhrase())
				.method_46434(0, 0, addW, WIDGET_H).method_46431();
		// at most twenty phrases
		addButton.field_22763 = n < ChatTpHereConfig.MAX_PHRASES;
		addScroll(addButton);

		int rows = n + 1;
		// Top and bottom INNER_PAD, then the phrase rows and the add row, with gaps only between
		// rows. With three phrases, rows = 4 and the height is 12 + 4*18 + 3*4 = 96. This must
		// match the spacing used in layoutHere.
		int contentHeight = 2 * INNER_PAD + rows * WIDGET_H + (rows - 1) * ROW_GAP;
		maxScroll = Math.max(0, contentHeight - (scrollBottom - scrollTop));
	}

	private void layoutHere() {
		int innerX = frameX + INNER_PAD;
		int y = scrollTop + INNER_PAD - scrollOffset;
		for (int i = 0; i < phraseFields.length; i++) {
			boolean visible = y + WIDGET_H > scrollTop && y < scrollBottom;
			phraseFields[i].method_46421(innerX);
			phraseFields[i].method_46419(y);
			phraseFields[i].method_25358(textboxW);
			phraseFields[i].field_22764 = visible;

			deleteButtons[i].method_46421(innerX + textboxW + GAP);
			deleteButtons[i].method_46419(y);
			deleteButtons[i].field_22764 = visible;
			// field height plus row gap
			y += WIDGET_H + ROW_GAP;
		}
		addButton.method_46421(innerX);
		addButton.method_46419(y);
		addButton.method_25358(addW);
		addButton.field_22764 = y + WIDGET_H > scrollTop && y < scrollBottom;
	}

	private void addPhrase() {
		syncHereFields();
		if (phrases.size() < ChatTpHereConfig.MAX_PHRASES) {
			phrases.add("");
			this.method_41843();
		}
	}

	private void deletePhrase(int index) {
		syncHereFields();
		// keep at least three phrases
		if (phrases.size() > ChatTpHereConfig.MIN_PHRASES && index >= 0 && index < phrases.size()) {
			phrases.remove(index);
			this.method_41843();
		}
	}

	private void syncHereFields() {
		// Bounded by both sizes because phraseFields is built at the last init and cleanPhrases
		// can change the list's length in between.
		for (int i = 0; i < phraseFields.length && i < phrases.size(); i++) {
			phrases.set(i, phraseFields[i].method_1882());
		}
		if (delayField != null) {
			delayText = delayField.method_1882();
		}
	}

	// run before persisting the phrases:
	// trims them, replaces blank or duplicate (case-insensitive) rows
	// with unused default phrases, pads to three and caps at twenty
	private void cleanPhrases() {
		// Each kept phrase is trimmed and unique ignoring case under Locale.ROOT. A blank or
		// repeated row is replaced by the first default not yet used; when every default is used,
		// that row is dropped. For example "hi", " HI " and "" become "hi" followed by the first
		// two unused defaults.
		List<String> defaults = ChatTpHereConfig.defaultPhraseList();
		List<String> result = new ArrayList<>();
		Set<String> taken = new HashSet<>();

		for (String raw : phrases) {
			String p = raw == null ? "" : raw.trim();
			if (!p.isEmpty() && taken.add(p.toLowerCase(Locale.ROOT))) {
				result.add(p);
				continue;
			}
			// blank or duplicate: substitute an unused default
			String sub = firstAvailableDefault(defaults, taken);
			if (sub != null) {
				taken.add(sub.toLowerCase(Locale.ROOT));
				result.add(sub);
			}
		}
		// bring up to minimum of 3
		while (result.size() < ChatTpHereConfig.MIN_PHRASES) {
			String sub = firstAvailableDefault(defaults, taken);
			// Stops as soon as every default is taken, so the result can stay under three.
			if (sub == null) break;
			taken.add(sub.toLowerCase(Locale.ROOT));
			result.add(sub);
		}

		// at most twenty rows
		if (result.size() > ChatTpHereConfig.MAX_PHRASES) result = new ArrayList<>(result.subList(0, ChatTpHereConfig.MAX_PHRASES));

		phrases.clear();
		phrases.addAll(result);
	}

	// first default phrase that's not already taken
	private static String firstAvailableDefault(List<String> defaults, Set<String> taken) {
		for (String d : defaults) {
			if (!taken.contains(d.toLowerCase(Locale.ROOT))) return d;
		}
		return null;
	}

	private class_2561 hereNotificationsMessage() {
		return onOff(wHereNotifications);
	}

	private void persistHere() {
		syncHereFields();
		cleanPhrases();
		// Blank, non-numeric or NaN text gives 3.0, and anything under 2 becomes 2.0.
		double delay = parseDelay(delayText);
		// Written back so the field shows the stored value: "2.50" parses to 2.5 and shows as
		// "2.5".
		this.delayText = formatDelay(delay);
		ChatTpHereConfig cfg = ChatTpHereConfig.get();
		cfg.chatDelaySeconds = delay;
		cfg.phrases = new ArrayList<>(phrases);
		cfg.hereNotifications = wHereNotifications;
		ChatTpHereConfig.save();
	}

	// team tab
	// two side by side automatic population buttons sit above a list of teammates
	private void initTeamTab() {
		int innerX = frameX + INNER_PAD;
		int innerW = frameWidth - 2 * INNER_PAD;

		// each teammate is small face (Head) then the username box then delete
		textboxW = innerW - HEAD_SIZE - GAP - DELETE_W - GAP;
		addW = innerW;

		// auto populate row, two buttons side by side
		// mode: friends-only or following-only
		addFriendsButton = class_4185.method_46430(class_2561.method_43470("Add all friends"),
				b -> confirmAutoPopulate(TeamAutoPopulate.Mode.FRIENDS)).method_46431();
		tip(addFriendsButton, ADD_FRIENDS_TOOLTIP);
		addScroll(addFriendsButton);
		addFollowingButton = class_4185.method_46430(class_2561.method_43470("Add all following"),
				b -> confirmAutoPopulate(TeamAutoPopulate.Mode.FOLLOWING)).method_46431();
		tip(addFollowingButton, ADD_FOLLOWING_TOOLTIP);
		addScroll(addFollowingButton);

		// teammates: username box then its own delete button
		int n = teamMembers.size();
		memberFields = new class_342[n];
		memberDeleteButtons = new class_4185[n];
		for (int i = 0; i < n; i++) {
			int idx = i;
			class_342 field = new class_342(this.field_22793, innerX, scrollTop, textboxW, WIDGET_H,
					class_2561.method_43470("Username"));
			// minecraft username with an optional leading dot
			field.method_1880(17);
			// The optional dot plus 16 name characters is why the length limit is 17.
			field.method_1890(s -> s.matches("\\.?[A-Za-z0-9_]{0,16}"));
			field.method_1852(teamMembers.get(i));
			tip(field, TEAM_TOOLTIP);
			addScroll(field);
			memberFields[i] = field;

			class_4185 delete = class_4185.method_46430(class_2561.method_43470("Delete"), b -> deleteMember(idx))
					.method_46434(0, 0, DELETE_W, WIDGET_H).method_46431();
			addScroll(delete);
			memberDeleteButtons[i] = delete;
		}

		// maximum of a 100 teammates
		memberAddButton = class_4185.method_46430(class_2561.method_43470("Add teammate"), b -> addMember())
				.method_46434(0, 0, addW, WIDGET_H).method_46431();
		// addMember repeats the 100 check.
		memberAddButton.field_22763 = n < TeamConfig.MAX_MEMBERS;
		tip(memberAddButton, TEAM_TOOLTIP);
		addScroll(memberAddButton);

		// remove button at the bottom
		memberRemoveAllButton = class_4185.method_46430(class_2561.method_43470("Remove all teammates"),
				b -> removeAllMembers()).method_46434(0, 0, addW, WIDGET_H).method_46431();
		// greyed out when team is empty
		memberRemoveAllButton.field_22763 = n > 0;
		tip(memberRemoveAllButton, REMOVE_ALL_TOOLTIP);
		addScroll(memberRemoveAllButton);

		// fixed header part (subtitles and the auto-populate row), then one row
		// per teammate plus the add and remove-all rows
		int rows = n + 2; 
		// 76 is the fixed part: INNER_PAD 6, the first subtitle (SUB_H 14 + GAP 4), the
		// auto-populate row (ROW_H 20 + ROW_GAP 4), the second subtitle with SECTION_GAP (4 + 14 +
		// 4) and the bottom INNER_PAD 6. Member rows and the add row take 18 + 4 each and the
		// remove-all row 18, which is what the formula gives for rows = n + 2. With 3 teammates:
		// 76 + 5*18 + 4*4 = 182.
		int contentHeight = 76 + rows * WIDGET_H + (rows - 1) * ROW_GAP;
		maxScroll = Math.max(0, contentHeight - (scrollBottom - scrollTop));
	}

	private void layoutTeam() {
		// automatic population subtitle and buttons,
		// then teammates subtitle over member rows
		teamLabels.clear();
		teamHeads.clear();
		int innerX = frameX + INNER_PAD;
		int innerW = frameWidth - 2 * INNER_PAD;
		int y = scrollTop + INNER_PAD - scrollOffset;

		// block 1: "Automatic Population" with 2 buttons side by side
		y = placeSubtitle(teamLabels, "Automatic Population", y, true);
		boolean rowWithin = y + ROW_H > scrollTop && y < scrollBottom;
		int half = (innerW - GAP) / 2;
		addFriendsButton.method_46421(innerX);
		addFriendsButton.method_46419(y);
		addFriendsButton.method_25358(half);
		addFriendsButton.field_22764 = rowWithin;
		addFollowingButton.method_46421(innerX + half + GAP);
		addFollowingButton.method_46419(y);
		addFollowingButton.method_25358(innerW - half - GAP);
		addFollowingButton.field_22764 = rowWithin;
		y += ROW_H + ROW_GAP;

		// block 2: "Teammates"
		// below the subtitle place each teammate row
		y = placeSubtitle(teamLabels, "Teammates", y, false);
		for (int i = 0; i < memberFields.length; i++) {
			boolean visible = y + WIDGET_H > scrollTop && y < scrollBottom;
			// head only for valid usernames
			String name = memberFields[i].method_1882().trim();
			// Heads are drawn only for rows on screen whose trimmed text passes
			// TeamConfig.VALID_NAME, so a half-typed name gets none.
			if (visible && TeamConfig.VALID_NAME.matcher(name).matches()) {
				teamHeads.add(new Head(name, innerX, y + (WIDGET_H - HEAD_SIZE) / 2));
			}
			int boxX = innerX + HEAD_SIZE + GAP;
			memberFields[i].method_46421(boxX);
			memberFields[i].method_46419(y);
			memberFields[i].method_25358(textboxW);
			memberFields[i].field_22764 = visible;

			memberDeleteButtons[i].method_46421(boxX + textboxW + GAP);
			memberDeleteButtons[i].method_46419(y);
			memberDeleteButtons[i].field_22764 = visible;
			y += WIDGET_H + ROW_GAP;
		}

		// add and remove-all buttons below the rows
		memberAddButton.method_46421(innerX);
		memberAddButton.method_46419(y);
		memberAddButton.method_25358(addW);
		memberAddButton.field_22764 = y + WIDGET_H > scrollTop && y < scrollBottom;
		y += WIDGET_H + ROW_GAP;

		memberRemoveAllButton.method_46421(innerX);
		memberRemoveAllButton.method_46419(y);
		memberRemoveAllButton.method_25358(addW);
		memberRemoveAllButton.field_22764 = y + WIDGET_H > scrollTop && y < scrollBottom;
		
	}

	// asks for confirmation first; on confirm the team is saved,
	// settings close and the friend list import starts.
	// declining returns to this screen
	private void confirmAutoPopulate(TeamAutoPopulate.Mode mode) {
		String what = mode.description();
		// The confirm screen replaces this one, so both outcomes must open a screen again.
		// Declining brings this screen back with its working copies intact.
		syncCurrentTabFields();
		this.field_22787.method_1507(new class_410(confirmed -> {
			if (!confirmed) {
				this.field_22787.method_1507(this);
				return;
			}
			// save any typed teammates before the import starts
			persistTeam();
			DonutNotify.settingsSaved();
			// leave the screen so the player can run /friend

			this.field_22787.method_1507(null);
			TeamAutoPopulate.get().start(this.field_22787, mode);
		}, class_2561.method_43470("Add all " + what + " to your team"),
			class_2561.method_43470("This closes settings, runs /friend, and adds everyone on your friend list "
				+ "who you are " + (mode == TeamAutoPopulate.Mode.FRIENDS
				? "friends with" : "following (but not friends with)") + ". Are you sure?")));
	}

	private void addMember() {
		syncTeamFields();
		// maximum of 100 members
		if (teamMembers.size() < TeamConfig.MAX_MEMBERS) {
			teamMembers.add("");
			this.method_41843();
		}
	}

	private void deleteMember(int index) {
		syncTeamFields();
		if (index >= 0 && index < teamMembers.size()) {
			teamMembers.remove(index);
			this.method_41843();
		}
	}

	// wipe the entire team roster after confirmation;
	// either way the user returns to this screen
	private void removeAllMembers() {
		syncTeamFields();
		// Nothing to confirm on an empty roster; the button is also greyed in that case.
		if (teamMembers.isEmpty()) return;
		// Captured before the dialog so the message shows the size at click time. A count of 1
		// gives "1 teammate"; any other count adds an "s".
		int count = teamMembers.size();
		this.field_22787.method_1507(new class_410(confirmed -> {
			// This screen is shown again first, whether the dialog was confirmed or declined.
			this.field_22787.method_1507(this);
			if (confirmed) {
				teamMembers.clear();
				// save the cleared roster right away
				persistTeam();
				PlayerHeads.clear();
				this.method_41843();
			}
		}, class_2561.method_43470("Remove all teammates"),
			class_2561.method_43470("This removes all " + count + " teammate"
				+ (count == 1 ? "" : "s") + " from your team. Are you sure?")));
	}

	// copies the text fields into the working list
	private void syncTeamFields() {
		// Bounded by both lengths because the fields were built at the last init and the list can
		// have changed since, for example through persistTeam.
		for (int i = 0; i < memberFields.length && i < teamMembers.size(); i++) {
			teamMembers.set(i, memberFields[i].method_1882());
		}
	}

	private void persistTeam() {
		syncTeamFields();
		TeamConfig cfg = TeamConfig.get();
		cfg.members = new ArrayList<>(teamMembers);
		TeamConfig.save();
		// round-trip through the config so the list reflects what was
		// actually stored
		teamMembers.clear();
		teamMembers.addAll(TeamConfig.get().members);
	}

	// general tab
	// 8 labelled toggles (equal width buttons) 
	// followed by the api key row, which collapses to a green
	// active label with an edit button
	private void initGeneralTab() {
		// same width for each rows button
		int toggleW = 90;
		balanceButton = toggleButton(toggleW, this::balanceMessage,
				() -> wDisplayBalance = !wDisplayBalance, BALANCE_TOOLTIP);
		publicChatButton = toggleButton(toggleW, this::publicChatMessage,
				() -> wDisplayPublicChat = !wDisplayPublicChat, PUBLIC_CHAT_TOOLTIP);
		cleanChatboxButton = toggleButton(toggleW, this::cleanChatboxMessage,
				() -> wCleanChatbox = !wCleanChatbox, CLEAN_CHATBOX_TOOLTIP);
		generalNotificationsButton = toggleButton(toggleW, this::generalNotificationsMessage,
				() -> wGeneralNotifications = !wGeneralNotifications, GENERAL_NOTIF_TOOLTIP);
		streamerModeButton = class_4185.method_46430(streamerModeMessage(), b -> onStreamerModeClicked())
				.method_46434(0, 0, toggleW, ROW_H).method_46431();
		tip(streamerModeButton, STREAMER_MODE_TOOLTIP);
		addScroll(streamerModeButton);
		bountiesButton = toggleButton(toggleW, this::bountiesMessage,
				() -> wCheckBounties = !wCheckBounties, BOUNTIES_TOOLTIP);
		donutErrorsButton = toggleButton(toggleW, this::donutErrorsMessage,
				() -> wDisplayDonutErrors = !wDisplayDonutErrors, DONUT_ERRORS_TOOLTIP);
		totemCounterButton = toggleButton(toggleW, this::totemCounterMessage,
				() -> wTotemCounter = !wTotemCounter, TOTEM_TOOLTIP);

		// api key part: when a usable key is saved an active label and edit button show, otherwise a text field shows
		if (!apiKeyEditing && DonutApi.isUsable()) {
			apiKeyField = null;
			apiKeyEditButton = class_4185.method_46430(class_2561.method_43470("Edit"), b -> {
				apiKeyEditing = true;
				this.method_41843();
			}).method_46434(0, 0, DELETE_W, WIDGET_H).method_46431();
			addScroll(apiKeyEditButton);
		} else {
			apiKeyField = new class_342(this.field_22793, 0, 0, 20, WIDGET_H, class_2561.method_43470(APIKEY_LABEL));
			apiKeyField.method_1880(128);
			apiKeyField.method_1852(apiKeyText);
			addScroll(apiKeyField);
			apiKeyEditButton = null;
		}

		// reset button at the bottom of the tab
		resetAllButton = class_4185.method_46430(
				class_2561.method_43470("RESET ALL SETTINGS").method_27692(class_124.field_1061),
				b -> resetAllSettings()).method_46431();
		addScroll(resetAllButton);

		// eight toggle rows, the api key row and the reset button
		int rows = 8;
		// INNER_PAD, then eight toggle rows plus the api key row at ROW_H + ROW_GAP each, then the
		// reset button and the bottom pad: 6 + 9*24 + 20 + 6 = 248. Keep this in step with
		// layoutGeneral.
		int contentHeight = INNER_PAD + (rows + 1) * (ROW_H + ROW_GAP) + ROW_H + INNER_PAD;
		maxScroll = Math.max(0, contentHeight - (scrollBottom - scrollTop));
	}

	// builds a scrolling on/off toggle button with a tooltip
	private class_4185 toggleButton(int width, Supplier<class_2561> message,
			Runnable onClick, String tooltip) {
		// The label is read from the supplier again after each click, so the button always shows
		// the working value.
		class_4185 button = class_4185.method_46430(message.get(), b -> {
			onClick.run();
			b.method_25355(message.get());
		}).method_46434(0, 0, width, ROW_H).method_46431();
		tip(button, tooltip);
		addScroll(button);
		return button;
	}

	private void layoutGeneral() {
		// labels on the left, right aligned
		// widgets, like the chattp tab
		generalLabels.clear();
		int innerX = frameX + INNER_PAD;
		int innerW = frameWidth - 2 * INNER_PAD;
		int fontH = 9;
		int y = scrollTop + INNER_PAD - scrollOffset;

		y = generalToggleRow(BALANCE_LABEL, balanceButton, innerX, y, fontH);
		y = generalToggleRow(PUBLIC_CHAT_LABEL, publicChatButton, innerX, y, fontH);
		y = generalToggleRow(CLEAN_CHATBOX_LABEL, cleanChatboxButton, innerX, y, fontH);
		y = generalToggleRow(GENERAL_NOTIF_LABEL, generalNotificationsButton, innerX, y, fontH);
		y = generalToggleRow(STREAMER_MODE_LABEL, streamerModeButton, innerX, y, fontH, true);
		y = generalToggleRow(BOUNTIES_LABEL, bountiesButton, innerX, y, fontH);
		y = generalToggleRow(DONUT_ERRORS_LABEL, donutErrorsButton, innerX, y, fontH);
		y = generalToggleRow(TOTEM_LABEL, totemCounterButton, innerX, y, fontH);

		// place api key label to the left
		boolean within = y + ROW_H > scrollTop && y < scrollBottom;
		generalLabels.add(new Label(APIKEY_LABEL, innerX, y + (WIDGET_H - fontH) / 2 + LABEL_NUDGE, ORANGE));
		int fieldX = innerX + this.field_22793.method_1727(APIKEY_LABEL) + GAP;
		if (apiKeyField != null) {
			int fieldW = Math.max(30, frameX + frameWidth - INNER_PAD - fieldX);
			apiKeyField.method_46421(fieldX);
			apiKeyField.method_46419(y);
			apiKeyField.method_25358(fieldW);
			apiKeyField.field_22764 = within;
		} else {
			// key active: edit button on the right
			// and a green status label
			int editX = frameX + frameWidth - INNER_PAD - DELETE_W;
			apiKeyEditButton.method_46421(editX);
			apiKeyEditButton.method_46419(y);
			apiKeyEditButton.field_22764 = within;
			generalLabels.add(new Label(APIKEY_ACTIVE_LABEL, fieldX,
					y + (WIDGET_H - fontH) / 2 + LABEL_NUDGE, ACTIVE_GREEN));
		}
		y += ROW_H + ROW_GAP;
		
		// settings reset button at the bottom of the panel
		boolean resetWithin = y + ROW_H > scrollTop && y < scrollBottom;
		resetAllButton.method_46421(innerX);
		resetAllButton.method_46419(y);
		resetAllButton.method_25358(innerW);
		resetAllButton.field_22764 = resetWithin;
	}

	// places one toggle row: label on the left and its
	// right aligned button
	// returning y for next row
	private int generalToggleRow(String label, class_4185 button, int innerX, int y, int fontH) {
		return generalToggleRow(label, button, innerX, y, fontH, false);
	}

	private int generalToggleRow(String label, class_4185 button, int innerX, int y,
			int fontH, boolean gradient) {
		boolean within = y + ROW_H > scrollTop && y < scrollBottom;
		button.method_46421(frameX + frameWidth - INNER_PAD - button.method_25368());
		button.method_46419(y);
		button.field_22764 = within;
		generalLabels.add(new Label(label, innerX, y + (ROW_H - fontH) / 2 + LABEL_NUDGE, ORANGE, gradient));
		return y + ROW_H + ROW_GAP;
	}

	private class_2561 balanceMessage() {
		return onOff(wDisplayBalance);
	}
	private class_2561 publicChatMessage() {
		return onOff(wDisplayPublicChat);
	}
	private class_2561 cleanChatboxMessage() {
		return onOff(wCleanChatbox);
	}
	private class_2561 generalNotificationsMessage() {
		return onOff(wGeneralNotifications);
	}
	private class_2561 streamerModeMessage() {
		return onOff(wStreamerMode);
	}

	// streamer mode turning off doesnt need a confirmation
	// turning on asks: opens a confirm screen,
	// accepted turns it on, declined leaves it off
	private void onStreamerModeClicked() {
		if (wStreamerMode) {
			wStreamerMode = false;
			streamerModeButton.method_25355(streamerModeMessage());
			return;
		}
		syncCurrentTabFields();
		this.field_22787.method_1507(new class_410(confirmed -> {

			// This screen is reopened first in both cases. The setting changes only on confirm,
			// and it reaches the config with the general tab's next persist.
			this.field_22787.method_1507(this);
			if (confirmed) {
				wStreamerMode = true;
				streamerModeButton.method_25355(streamerModeMessage());
			}
		}, class_2561.method_43470("STREAMER MODE").method_27692(class_124.field_1067),
			class_2561.method_43470(STREAMER_MODE_CONFIRM_DESC),
			class_2561.method_43470("Confirm").method_27692(class_124.field_1060),
			class_2561.method_43470("Cancel").method_27692(class_124.field_1061)));
	}
	private class_2561 bountiesMessage() {
		return onOff(wCheckBounties);
	}
	private class_2561 donutErrorsMessage() {
		return onOff(wDisplayDonutErrors);
	}
	private class_2561 totemCounterMessage() {
		return onOff(wTotemCounter);
	}

	private static class_2561 onOff(boolean on) {
		return on ? class_2561.method_43470("Enabled").method_27692(class_124.field_1060)
				: class_2561.method_43470("Disabled").method_27692(class_124.field_1061);
	}

	// option to reset all settings
	//
	// asks for confirmation; if confirmed the config is reset and a
	// fresh copy of this screen opens, if declined this screen returns untouched
	private void resetAllSettings() {
		syncCurrentTabFields();
		this.field_22787.method_1507(new class_410(confirmed -> {
			if (confirmed) {
				ChatTpConfig.resetAllSettings();
				// A new screen is built so every working copy is read again from the reset
				// configs; this screen's pending edits are discarded.
				this.field_22787.method_1507(new ChatTpSettingsScreen(parent, controller));
			} else {
				this.field_22787.method_1507(this);
			}
		}, class_2561.method_43470("Reset ALL Settings"),
				class_2561.method_43470("This clears every Donut Utilities setting (including your API key). Are you sure?")));
	}

	private void persistGeneral() {
		ChatTpConfig cfg = ChatTpConfig.get();
		cfg.displayPlayerBalance = wDisplayBalance;
		cfg.displayPublicChat = wDisplayPublicChat;
		cfg.cleanChatbox = wCleanChatbox;
		cfg.generalNotifications = wGeneralNotifications;

		cfg.streamerMode = wStreamerMode;
		cfg.checkBounties = wCheckBounties;
		cfg.displayDonutErrors = wDisplayDonutErrors;
		cfg.totemCounter = wTotemCounter;
		// Trimmed only here; the resize sync keeps the raw text. When the field is not shown, the
		// key saved is the working copy unchanged.
		if (apiKeyField != null) apiKeyText = apiKeyField.method_1882().trim();
		cfg.donutApiKey = apiKeyText;
		// leave edit mode after saving
		apiKeyEditing = false;
		ChatTpConfig.save();
	}

	// market tab
	// threshold field + notifications toggle:
	// two fixed rows with right aligned controls, no scrolling
	private void initMarketTab() {
		// percent threshold, digits with an optional "%"
		thresholdField = new class_342(this.field_22793, 0, 0, 56, WIDGET_H,
				class_2561.method_43470("Threshold"));
		thresholdField.method_1880(4);
		thresholdField.method_1852(thresholdText);
		// Up to three digits with an optional trailing "%". The length limit of 4 fits a value
		// like "500%".
		thresholdField.method_1890(s -> s.isEmpty() || s.matches("\\d{0,3}%?"));
		tip(thresholdField, THRESHOLD_TOOLTIP);
		this.method_37063(thresholdField);

		notificationsButton = class_4185.method_46430(notificationsMessage(), b -> {
			wNotifications = !wNotifications;
			b.method_25355(notificationsMessage());
		}).method_46434(0, 0, 90, ROW_H).method_46431();
		tip(notificationsButton, MARKET_NOTIF_TOOLTIP);
		this.method_37063(notificationsButton);

		// The market tab does not scroll. Its widgets are added with method_37063 rather than
		// addScroll, so the superclass draws them unclipped, and layoutScroll has no market
		// branch. Layout therefore runs only here.
		maxScroll = 0;
		layoutMarket();
	}

	private void layoutMarket() {
		marketLabels.clear();
		int innerX = frameX + INNER_PAD;
		int fontH = 9;
		// No scrollOffset here, because the market content is fixed.
		int y = scrollTop + INNER_PAD;

		marketLabels.add(new Label(MARKET_HINT_1, innerX, y, HINT_GRAY));
		y += fontH + 2;
		marketLabels.add(new Label(MARKET_HINT_2, innerX, y, HINT_GRAY));
		y += fontH + GAP + ROW_GAP;

		marketLabels.add(new Label(THRESHOLD_LABEL, innerX, y + (WIDGET_H - fontH) / 2 + LABEL_NUDGE, ORANGE));
		thresholdField.method_46421(frameX + frameWidth - INNER_PAD - thresholdField.method_25368());
		thresholdField.method_46419(y);
		y += ROW_H + ROW_GAP;

		marketLabels.add(new Label(NOTIFICATIONS_LABEL, innerX, y + (ROW_H - fontH) / 2 + LABEL_NUDGE, ORANGE));
		notificationsButton.method_46421(frameX + frameWidth - INNER_PAD - notificationsButton.method_25368());
		notificationsButton.method_46419(y);
	}

	private class_2561 notificationsMessage() {
		return onOff(wNotifications);
	}

	private void persistMarket() {
		MarketConfig cfg = MarketConfig.get();
		// "%" is stripped before parsing, so "250%" and "250" both give 250. Empty text or "%"
		// alone keep the previous value, and normalise then applies the config's own limits.
		cfg.thresholdPercent = parseIntOr(thresholdField.method_1882().replace("%", ""),
			cfg.thresholdPercent);
		cfg.notificationsEnabled = wNotifications;
		cfg.normalise();
		MarketConfig.save();
		// show the normalised value when the tab is reopened
		this.thresholdText = cfg.thresholdPercent + "%";
	}

	// attaches a tooltip to a widget
	private static void tip(class_339 widget, String text) {
		widget.method_47400(class_7919.method_47407(
				class_2561.method_43470(text)));
	}

	// registers a widget into the scroll system:
	// it receives input, but is drawn manually inside the clipped panel
	private void addScroll(class_339 widget) {
		this.method_25429(widget);
		scrollWidgets.add(widget);
	}

	 // repositions and shows/hides scrolling widgets
	 // for the current scroll position (and tab)
	private void layoutScroll() {
		if (currentTab == Tab.CHATTP) layoutChatTp();
		else if (currentTab == Tab.CHATTPHERE) layoutHere();
		else if (currentTab == Tab.TEAM) layoutTeam();
		else if (currentTab == Tab.GENERAL) layoutGeneral();
	}

	// tab switcher
	private void switchTab(Tab tab) {
		// Picking the open tab again would persist and rebuild for nothing; its button is greyed
		// anyway.
		if (tab == currentTab) return;
		// save the tab being left
		persistCurrentTab();
		currentTab = tab;
		// The new tab starts scrolled to the top.
		scrollOffset = 0;
		this.method_41843();
	}

	// saves only the active tab
	private void persistCurrentTab() {
		switch (currentTab) {
			case CHATTP -> persistChatTp();
			case CHATTPHERE -> persistHere();
			case TEAM -> persistTeam();
			case GENERAL -> persistGeneral();
			case MARKET -> persistMarket();
			default -> { }
		}
	}

	private void saveAndClose() {
		// Only the open tab is written here; tabs left earlier were already written by switchTab.
		persistCurrentTab();
		DonutNotify.settingsSaved();
		this.field_22787.method_1507(parent);
	}

	// leave without persisting
	private void cancelWithoutSaving() {
		// Tabs left earlier stay saved; only the open tab's edits are dropped.
		this.field_22787.method_1507(parent);
	}

	@Override
	public void method_25419() {
		// This override goes through saveAndClose, so leaving this way saves the open tab. Only
		// the Cancel button leaves without persisting.
		saveAndClose();
	}

	// re sync before vanilla re inits
	@Override
	public void method_25410(int width, int height) {
		// Text boxes are rebuilt from cooldownText, phrases, delayText, teamMembers, apiKeyText
		// and thresholdText. Text typed but not yet copied out would be lost on resize without
		// this sync.
		syncCurrentTabFields();
		super.method_25410(width, height);
	}

	private void syncCurrentTabFields() {
		switch (currentTab) {
			case CHATTP -> syncChatTpFields();
			case CHATTPHERE -> syncHereFields();
			case TEAM -> syncTeamFields();
			case GENERAL -> { if (apiKeyField != null) apiKeyText = apiKeyField.method_1882(); }
			// Copied back so a rebuild shows the same text, since initMarketTab fills the field
			// from thresholdText.
			case MARKET -> { if (thresholdField != null) thresholdText = thresholdField.method_1882(); }
			default -> { }
		}
	}

	// rendering
	// order: background panels -> buttons -> title -> clipped scroll widgets -> labels.

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// frame for ChatTPHere's pinned top section
		// keeps the chat delay field planted at the top of the window
		// pinned and in view, while its phrase rows scroll separately
		// below
		if (currentTab == Tab.CHATTPHERE) {
			context.method_25294(frameX, pinnedTop, frameX + frameWidth, pinnedBottom, 0x66000000);
			drawBorder(context, frameX, pinnedTop, frameWidth, pinnedBottom - pinnedTop, 0xFF555555);
		}

		// building the panel frame
		context.method_25294(frameX, scrollTop, frameX + frameWidth, scrollBottom, 0x66000000);
		drawBorder(context, frameX, scrollTop, frameWidth, scrollBottom - scrollTop, 0xFF555555);

		// draw the regular widgets (buttons + tabs)
		super.method_25394(context, mouseX, mouseY, delta);

		// unavailable chattp tab: the button is greyed out and has no text,
		// so a red "ChatTP" label is drawn over it
		if (ChatTpController.UNAVAILABLE && tabChatTp != null) {
			// Centres the text on the tab; for an 18 px button that is (18 - 9) / 2 = 4 px from
			// its top.
			int cx = tabChatTp.method_46426() + tabChatTp.method_25368() / 2;
			int cy = tabChatTp.method_46427() + (tabChatTp.method_25364() - 9) / 2;
			context.method_27534(this.field_22793, class_2561.method_43470("ChatTP"), cx, cy, UNAVAILABLE_RED);
		}

		// screen title like the in game pause/options menus
		context.method_27534(this.field_22793, this.field_22785,
				this.field_22789 / 2, 8, ORANGE);

		// chattphere pinned chat delay label
		// sits directly to the left of its field
		if (currentTab == Tab.CHATTPHERE) {
			int labelY = delayField.method_46427()
					+ (WIDGET_H - 9) / 2 + LABEL_NUDGE;
			context.method_27535(this.field_22793, class_2561.method_43470(DELAY_LABEL), frameX + INNER_PAD, labelY, ORANGE);

			// delay unit "seconds" next to the box
			int suffixX = delayField.method_46426() + delayField.method_25368() + GAP;
			context.method_27535(this.field_22793, class_2561.method_43470(DELAY_SUFFIX), suffixX, labelY, ORANGE);

			// ChatTPHere notifications toggle label, left of its button
			int notifLabelY = hereNotificationsButton.method_46427()
					+ (BUTTON_H - 9) / 2 + LABEL_NUDGE;
			context.method_27535(this.field_22793, class_2561.method_43470(HERE_NOTIF_LABEL),
					frameX + INNER_PAD, notifLabelY, ORANGE);
		}

		// scrolling widgets are re-laid out for the current offset
		// and drawn clipped to the panel
		layoutScroll();
		// Everything drawn before method_44380, including labels and heads, is limited to the
		// panel, so rows half scrolled out are cut at its edges.
		context.method_44379(frameX, scrollTop, frameX + frameWidth, scrollBottom);
		for (class_339 widget : scrollWidgets) {
			if (widget.field_22764) widget.method_25394(context, mouseX, mouseY, delta);
		}
		// labels of the scrolling rows
		if (currentTab == Tab.CHATTP) {
			for (Label label : chatTpLabels) {
				context.method_27535(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
			}
		} else if (currentTab == Tab.GENERAL) {
			for (Label label : generalLabels) {
				if (label.gradient()) {
					drawGradientText(context, label.text(), label.x(), label.y());
				} else {
					context.method_27535(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
				}
			}
		} else if (currentTab == Tab.TEAM) {
			for (Label label : teamLabels) {
				context.method_27535(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
			}
			// teammate heads
			for (Head head : teamHeads) {
				PlayerHeads.draw(context, head.username(), head.x(), head.y(), HEAD_SIZE);
			}
		}
		// end clipping
		context.method_44380();

		// market labels don't scroll and are drawn unclipped
		if (currentTab == Tab.MARKET) {
			for (Label label : marketLabels) {
				context.method_27535(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
			}
		}
	}

	// colour gradient across the whole string for the streamer mode label
	private void drawGradientText(class_332 context, String text, int x, int y) {
		int len = text.length();
		int cx = x;
		for (int i = 0; i < len; i++) {
			String ch = text.substring(i, i + 1);
			// t runs from 0 to 1 across the characters. A single character takes the end colour,
			// which also avoids dividing by zero. For "Streamer Mode" (13 characters) the seventh
			// character gets t = 6/12 = 0.5.
			float t = len <= 1 ? 1f : (float) i / (len - 1);
			context.method_25303(this.field_22793, ch, cx, y, lerpColor(STREAMER_GRADIENT_START, STREAMER_GRADIENT_END, t));
			// Characters are measured one at a time so each one can carry its own colour.
			cx += this.field_22793.method_1727(ch);
		}
	}

	// per-channel linear blend of two ARGB colours
	private static int lerpColor(int from, int to, float t) {
		int a1 = (from >> 24) & 0xFF;
		int r1 = (from >> 16) & 0xFF;
		int g1 = (from >> 8) & 0xFF;
		int b1 = from & 0xFF;
		int a2 = (to >> 24) & 0xFF;
		int r2 = (to >> 16) & 0xFF;
		int g2 = (to >> 8) & 0xFF;
		int b2 = to & 0xFF;
		// t stays within 0..1, so each channel stays between its two end values and needs no mask
		// when repacked. At t = 0.5, green goes from 0xD9 (217) toward 0xA5 (165): 217 +
		// round(-26) = 191.
		int a = a1 + Math.round((a2 - a1) * t);
		int r = r1 + Math.round((r2 - r1) * t);
		int g = g1 + Math.round((g2 - g1) * t);
		int b = b1 + Math.round((b2 - b1) * t);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	// 1-px border around the panel
	private static void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
		// Four 1 px strips: top, bottom, left and right, each inside the w by h box.
		context.method_25294(x, y, x + w, y + 1, color);
		context.method_25294(x, y + h - 1, x + w, y + h, color);
		context.method_25294(x, y, x + 1, y + h, color);
		context.method_25294(x + w - 1, y, x + w, y + h, color);
	}

	// mouse wheel scrolls the panel when the cursor is over it
	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		boolean overFrame = mouseX >= frameX && mouseX <= frameX + frameWidth
				&& mouseY >= scrollTop && mouseY <= scrollBottom;
		// When the cursor is outside the panel, or there is nothing to scroll (maxScroll 0), the
		// event goes on to the superclass.
		if (overFrame && maxScroll > 0) {
			// 12 px per wheel notch
			scrollOffset = clamp(scrollOffset - (int) (verticalAmount * 12), 0, maxScroll);
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	// Rows cut by the panel edge are drawn clipped, so a click outside the panel, such as on the
	// upper part of Save or Cancel, skips them and reaches the widget drawn there.
	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		if (click.comp_4799() >= scrollTop && click.comp_4799() < scrollBottom) return super.method_25402(click, doubled);
		List<class_339> shown = scrollWidgets.stream().filter(w -> w.field_22764).toList();
		shown.forEach(w -> w.field_22764 = false);
		try {
			return super.method_25402(click, doubled);
		} finally {
			shown.forEach(w -> w.field_22764 = true);
		}
	}

	private static double parseDelay(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			// parseDouble accepts the text "NaN", which Math.max would pass through, so it is
			// caught separately.
			if (Double.isNaN(d)) return ChatTpHereConfig.DEFAULT_DELAY_SECONDS;
			// For example "1" and "0.5" both become 2.0, while "4.5" stays 4.5.
			return Math.max(ChatTpHereConfig.MIN_DELAY_SECONDS, d);
		} catch (Exception e) {
			return ChatTpHereConfig.DEFAULT_DELAY_SECONDS;
		}
	}

	private static int parseIntOr(String s, int fallback) {
		try {
			// Trims first. Empty text, non-digits or a value outside int range throw and return
			// the fallback.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static String formatDelay(double d) {
		// Whole values print without ".0": 3.0 gives "3" and 2.5 gives "2.5".
		return d == Math.rint(d) ? Long.toString((long) d) : String.valueOf(d);
	}

	private static int clamp(int value, int min, int max) {
		// Expects min <= max, which holds here because maxScroll is never negative.
		return Math.max(min, Math.min(max, value));
	}
}
