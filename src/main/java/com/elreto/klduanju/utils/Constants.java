/*
 * Collects the app's string keys, integer codes, server addresses and on-screen labels as static
 * final constants, grouped into static nested classes. Nothing here runs or holds mutable state;
 * other classes read these values by name. Every field is a String or int constant expression, so
 * the compiler copies its value into the code that reads it, and changing one requires rebuilding
 * those readers. Several groups repeat the same literal, so comparing values cannot tell such
 * pairs apart, and each copy has to be edited on its own.
 */
package com.elreto.klduanju.utils;

public class Constants {

    /**
     * Lookups by these keys compare the key text, not the constant name, so NEW_INTENT_MSY_TYPE
     * matches an entry named msgtype. Unlike the keys around it, that text has no prefix.
     */
    public static final String NEW_INTENT_REQUEST_CODE = "new_intent_request_code";
    public static final String NEW_INTENT_MSY_TYPE = "msgtype";
    /**
     * This text differs from NEW_INTENT_MSY_TYPE's text, so a value stored under one key is not
     * found under the other.
     */
    public static final String PENDING_INTENT_MSY_TYPE = "pending_intent_msg_type";
    public static final String NEW_INTENT_NOTIFICATION_ID = "new_intent_notification_id";
    public static final String ELRETO_USER_INFO = "elreto_userinfo";
    public static final String TASK_REWARD_NOTIFICATION = "task_reward_notification";

    /***************************** 时间提醒通知 *****************************/
    public static final String REMINDER_NOTIFICATION_TYPE = "reminder_notification_type";
    /**
     * The REMINDER_NOTIFICATION_ keys name separate entries that describe one reminder: its
     * request code, repeat flag, per-day repeat, hour, minute and repeat cycle. Each text is
     * unique, so all of them can sit together in one key-value store.
     */
    public static final String REMINDER_NOTIFICATION_REQUEST_CODE = "reminder_notification_request_code";
    public static final String REMINDER_NOTIFICATION_IS_REPEAT = "reminder_notification_is_repeat";
    public static final String REMINDER_NOTIFICATION_REPEAT_BY_DAY = "reminder_notification_repeat_by_day";
    public static final String REMINDER_NOTIFICATION_HOUR = "reminder_notification_hour";
    public static final String REMINDER_NOTIFICATION_MINUTE = "reminder_notification_minute";
    public static final String REMINDER_NOTIFICATION_REPEAT_CYCLE = "reminder_notification_repeat_cycle";


    /**
     * These two result strings have different text, so an equals check against SUCCESS treats any
     * other value, including FAIL or null, as a non-match.
     */
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";

    public static final int WX_SHARE_THUMB_SIZE = 150;

    /** 权限 */
    public static final int PERMISSIONS_REQUEST_STORAGE = 1;

    /**
     * The integer codes fall into ranges that do not overlap: 1 for storage, 10000 here, the 11000
     * block and the 2000–3000 block below, and 1001–1002 in VideoAdParam.
     */
    public static class PermissionRequestCode {
        public static final int SETTING_REQUEST_CODE = 10000;
    }

    public static class CommonRequestCode {
        /**
         * The private codes are spaced by tens inside the 11000 block, and each request and result
         * pair is one apart, for example 11020 and 11021.
         */
        private static final int REQUEST_CODE_PERMISSION = 11000;
        // 选取图片
        private static final int REQUEST_CODE_PICK_IMAGE = 11010;
        // 分享视频
        private static final int REQUEST_CODE_SHARE_VIDEO_BY_SYS = 11020;
        private static final int RESULT_SHARE_VIDEO_BY_SYS = 11021;
        private static final int REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX = 11022;
        private static final int RESULT_SHARE_FILE_VIDEO_BY_WX = 11023;

        /**
         * These six public codes are all different: they step by 100 from 2000 to 2400, and the
         * treasure entry uses 3000. If they are used as PendingIntent request codes, this matters,
         * because a matching code combined with an equal Intent makes Android reuse the existing
         * PendingIntent.
         */
        public static final int REQUEST_CODE_SIGN_IN_REMINDER = 2000;
        public static final int REQUEST_CODE_OPEN_TREASURE_NOTIFICATION = 3000;
        public static final int REQUEST_CODE_MEAL_CLAIM_NOTIFICATION = 2100;
        public static final int REQUEST_CODE_WATCH_DUANJU_CLAIM_NOTIFICATION = 2200;
        public static final int REQUEST_CODE_SHORT_VIDEO_CLAIM_NOTIFICATION = 2300;
        public static final int REQUEST_CODE_WATCH_VIDEOAD_CLAIM_NOTIFICATION = 2400;
    }

    /**
     * The six ids are all different. If they are passed to NotificationManager, posting under an
     * id that is already showing replaces that notification instead of adding a new one, so two
     * kinds sharing an id would overwrite each other.
     */
    public static class SysNotificationID {
        // 签到提醒通知
        public static final int SIGN_IN_REMINDER_NOTIFICATION_ID = 203;
        // 领餐奖励任务通知
        public static final int TASK_MEAL_CLAIM_NOTIFICATION_ID = 400;
        // 开宝箱任务通知
        public static final int TASK_OPEN_TREASURE_NOTIFICATION_ID = 300;
        // 观看短视频任务通知
        public static final int TASK_SHORT_VIDEO_NOTIFICATION_ID = 600;
        // 观剧任务通知
        public static final int TASK_WATCH_DUANJU_NOTIFICATION_ID = 500;
        // 观看广告任务通知
        public static final int TASK_WATCH_VIDEOAD_NOTIFICATION_ID = 700;
    }


    // 系统通知渠道ID
    public static class SysNotificationChannelID {
        /**
         * Android identifies a notification channel by its ID string, and the user's settings stay
         * attached to that ID. Changing this text creates a new channel and leaves the old one in
         * place.
         */
        public static final String SYS_REMINDER_CHANNEL_ID = "sign_in_channel"; // 时间提醒系统通知ID
        public static final String SYS_TASK_REWARD_CHANNEL = "sys_task_reward_channel"; // 任务奖励通知ID
    }

    public static class IntentMsgType {
        public static final String DEEPLINK = "deeplink";
        public static final String WATCH_RECOMMEND_DRAMA = "watch_recommend_drama";
        public static final String PLAYING_CUSTOM_DRAMA = "playing_custom_drama";
        public static final String WATCH_SHORT_VIDEO_CHANEL = "watch_short_video_channel";
        public static final String SIGNIN_REMINDER_NOTIFICATION = "signin_reminder_notification";
        public static final String REQUEST_WECHAT_LOGIN_RESULT = "request_wechat_login_result";

        public static final String SHARE_WEBPAGE_TO_WX = "share_webpage_to_wx";
        public static final String GET_WECHAT_TOKEN_INFO = "get_wechat_token_info";

        /**
         * These values differ from the similar TaskEventParam strings, for example
         * task_event_open_treasure here versus open_treasure_event there, so the two sets cannot
         * stand in for each other.
         */
        public static final String TASK_EVENT_OPEN_TREASURE = "task_event_open_treasure";
        public static final String TASK_EVENT_WATCH_ADS = "task_event_watch_ads";
        public static final String TASK_EVENT_WATCH_DUANJU = "task_event_watch_duanju";
    }

    public static class LocalAppConfig {
        public static final String IGNORE_APP_UPDATE = "ignore_app_update";
    }

    // 请求接口方法
    public static class ElretoServerUrl {
        /**
         * defaultAppDownloadUrl and DEFAULT_SHARE_URL_HEADER hold the same address as separate
         * literals, and defaultCoverUrl equals ShareWebPageParam.DEFAULT_COVER_IMAGE. Editing one
         * copy leaves the other unchanged.
         */
        public static final String defaultAppDownloadUrl = "https://www.shortplay.example/share.php";
        public static final String defaultCoverUrl = "https://www.shortplay.example/static/image/task/share_app_cover.png";
        public static final String defaultThumbnailUri = "https://www.shortplay.example/static/image/task/share_app_icon.png";
        /**
         * SITE_URL ends with a slash and ShareWebPageParam.DEFAULT_WEB_URL does not, so
         * String.equals treats them as different. A path appended to SITE_URL needs no leading
         * slash.
         */
        public static final String SITE_URL = "https://www.shortplay.example/";
        public static final String LOGIN_URL = "https://www.shortplay.example/source/plugin/appplugin/app_wechat.php";
        public static final String SIGN_PARAMS_URL = "https://www.shortplay.example/api/duanju/sign_params.php";
        /**
         * LOGOUT_URL and most of the addresses below already contain a query string. Any extra
         * parameter must be joined with an ampersand, because a second question mark would become
         * part of the last value.
         */
        public static final String LOGOUT_URL = "https://www.shortplay.example/member.php?mod=logging&action=logout";

        public static final String AVATAR_URL = "https://www.shortplay.example/uc_server/avatar.php?size=middle";
        public static final String FORUM_THREAD_URL = "https://www.shortplay.example/forum.php?mod=forumdisplay&filter=sortid&searchsort=1";
        public static final String SPACE_THREAD_URL = "https://www.shortplay.example/home.php?mod=space&do=thread";

        public static final String FAVOR_CONTENT_URL = "https://www.shortplay.example/home.php?mod=space&do=favorite&view=me";

        public static final String APP_MANAGER_URL = "https://www.shortplay.example/source/plugin/appplugin/app_manager.php";

        public static final String SEARCH_FORUM_URL = "https://www.shortplay.example/search.php?mod=forum&mobile=2&output=json";

        public static final String SEND_MESSAGE_URL = "https://www.shortplay.example/home.php?mod=spacecp&ac=pm&mobile=2";

        public static final String TASK_CENTER_MOBILE_URL = "https://www.shortplay.example/home.php?mod=task&do=apptask&mobile=2";


        public static final String APP_BEIAN_URL = "https://beian.miit.gov.cn";

        /**
         * The five portal page addresses differ only in the aid value (93, 95, 90, 91 and 92), so
         * pointing one at another page means changing just that number.
         */
        public static final String COLLECT_PERSON_INFO_LIST_URL = "https://www.shortplay.example/portal.php?mod=view&aid=93";
        public static final String SHARE_PERSON_INFO_LIST_URL = "https://www.shortplay.example/portal.php?mod=view&aid=95";
        public static final String USER_PROTOCOLS_URL = "https://www.shortplay.example/portal.php?mod=view&aid=90";
        public static final String PRIVACY_AGREEMENT__URL = "https://www.shortplay.example/portal.php?mod=view&aid=91";
        public static final String TEENAGER_PRIVACY_AGREEMENT_URL = "https://www.shortplay.example/portal.php?mod=view&aid=92";

        /**
         * INVITE_CONFIRM_URL is DEFAULT_INVITE_URL_HEADER with one more parameter after an
         * ampersand. A startsWith check against the header therefore also matches the confirm
         * address.
         */
        public static final String DEFAULT_INVITE_URL_HEADER = "https://www.shortplay.example/home.php?mod=invite";
        public static final String INVITE_CONFIRM_URL = "https://www.shortplay.example/home.php?mod=invite&client_app=1";
        public static final String DEFAULT_SHARE_URL_HEADER = "https://www.shortplay.example/share.php";
        public static final String INVITE_MANAGER_URL = "https://www.shortplay.example/home.php?mod=spacecp&ac=invite";

    }

    /** 订单参数 */
    public static final class BusinessParam {
        public static final String ATTACH_PAY_URL = "attach_pay_url";
    }

    /** 任务类型 */
    public static class TaskType {
        /**
         * TaskType and TaskScriptName share the texts watch_smallvideo and watch_videoad, so each
         * value compares equal to its namesake in the other class.
         */
        public static final String WATCH_SMALLVIDEO = "watch_smallvideo";
        public static final String WATCH_VIDEOAD = "watch_videoad";
    }

    /** 任务执行策略脚本名称 */
    public static class TaskScriptName {
        // 观看小视频执行策略脚本
        public static final String WATCH_SMALLVIDEO = "watch_smallvideo";
        // 观看广告视频执行策略脚本
        public static final String WATCH_VIDEOAD = "watch_videoad";
        // 绑定微信执行策略脚本
        public static final String WECHAT_BIND = "wechat_bind";
        // 填写粉卡执行策略脚本
        public static final String FANKA = "fanka";
    }

    /**
     * TASK_WATCH_VIDEOAD is 25, the same number as
     * RewardVideoTaskParam.DEFAULT_REWARD_VIDEO_TASK_ID. They are separate literals, so changing
     * one does not change the other.
     */
    public static class DefaultTaskID {
        // 绑定微信
        public static final int TASK_WECHAT_BIND = 9;
        // 观看视频（广告视频）
        public static final int TASK_WATCH_VIDEOAD = 25;
    }

    /** 任务事件参数 */
    public static class TaskEventParam {
        // 开宝箱事件
        public static final String OPEN_TREASURE_EVENT = "open_treasure_event";
        // 看广告事件
        public static final String WATCH_ADS_EVENT = "watch_ads_event";
        // 看短剧事件
        public static final String WATCH_DUANJU_EVENT = "watch_duanju_event";
        // 看视频广告事件
        public static final String WATCH_VIDEOAD_EVENT = "watch_videoad_event";
        public static final String APP_DRAW = "app_draw";
        public static final String APP_APPLY = "app_apply";

        public static final String SHORT_VIDEO_EVENT = "short_video_event";

    }

    /** 悬浮任务 */
    public static class FloatingTaskSourceTag {
        // 来自于观剧任务
        public static final String SOURCE_TAG_WATCH_DUANJU = "source_tag_watch_duanju";
        public static final String DRAMA_CUSTOM_DETAIL_ACTIVITY = "drama_custom_detail_activity";
        // 来自于短视频任务
        public static final String SOURCE_TAG_SHORT_VIDEO = "source_tag_short_video";

    }

    /** 接口方法 */
    public static class DiscuzAPIAction {
        /**
         * ACTION has the same text as DeepLinkParam.ACTION, so the two constants are
         * interchangeable wherever only the key text is compared.
         */
        public static final String ACTION = "action";
        public final static String CHECK_NEW_APP = "check_new_app";
        public static final String ELRETO_GET_USER_CREDITS = "elreto_get_user_credits";
        public static final String LOGOUT = "logout";
        public static final String INVITE_CONFIRM = "invite_confirm";
        public static final String PENDING_SEND_INVITATION_CONFIRM = "pengding_send_invitation_confirm";
    }

    /** Task Fragment Tag */
    public static class FragmentTag {
        /**
         * The four tags are all different. If they are used with a FragmentManager, a lookup by
         * tag returns a fragment added under that exact text, so a shared tag would let one
         * fragment hide another.
         */
        public static final String TASK_GUIDE_FRAGMENT = "task_guide_fragment";
        public static final String SHORT_VIDEO_TASK_FRAGMENT = "short_video_task_fragment";
        public static final String TREASURE_TASK_FRAGMENT = "treasure_task_fragment";
        public static final String FLOATING_TASK_FRAGMENT = "floating_task_fragment";
    }

    public static class RewardVideoTaskParam {
        /**
         * The keys come in two sets: TASK_ keys for the reward video's own task and RELATED_TASK_
         * keys for a second task. The related set adds entries for progress node, series and
         * progress, and every key text is unique.
         */
        public static final String TASK_ID = "reward_video_task_id";
        public static final String TASK_TYPE = "reward_video_task_type";
        public static final String TASK_REWARD_NAME = "task_reward_name";
        public static final String TASK_REWARD_COUNT = "task_reward_count";

        public static final String RELATED_TASK_ID = "reward_video_related_task_id";
        public static final String RELATED_TASK_TYPE = "reward_video_related_task_type";
        public static final String RELATED_TASK_REWARD_NAME = "related_task_reward_name";
        public static final String RELATED_TASK_REWARD_COUNT = "related_task_reward_count";
        public static final String RELATED_TASK_IS_PROGRESS_NODE = "related_task_is_progress_node";
        public static final String RELATED_TASK_IS_SERIES = "related_task_is_series";
        public static final String RELATED_TASK_PROGRESS = "related_task_progress";
        public static final String EXTRA_TASK_INFO = "extra_task_info";

        /**
         * These two ints are the only numeric members of this class; everything else in it is a
         * string key.
         */
        public static final int DEFAULT_REWARD_VIDEO_TASK_ID = 25;
        public static final int DEFAULT_REWARD_VIDEO_TASK_REWARD_COUNT = 388;
    }

    // 提示用户点击
    public static class ActionGuideType {
        public static final String GO_TO_DRAMA_RECOMMEND_CHANNEL = "go_to_drama_recommend_channel";
        public static final String GO_TO_SMALL_VIDEO_CHANNEL = "go_to_small_video_channel";
    }

    /** 福利参数配置项 */
    public static class VideoAdParam {
        // RequestCode
        public static final int LOAD_VERTICAL_VIDEO_AD = 1001; // 竖向激励视频广告
        /**
         * These ad codes do not overlap the request codes defined above, so they cannot be
         * confused with those codes.
         */
        public static final int LOAD_HORIZONTAL_VIDEO_AD = 1002; // 横向激励视频广告
    }

    /** 邀请参数配置项 */
    public static class InviteParam {
        // 邀请码
        public static final String INVITE_CODE = "invite_code";
        public static final String TOKEN = "token";
        public static final String INVITE_PARAMS = "invite_params";

        public static final String INVITE_URL = "invite_url";
        public static final String INVITER_UID = "inviter_uid";
        public static final String INVITER_USERNAME = "invitee_username";
        public static final String INVITER_AVATAR_URL = "invitee_avatar_url";

        public static final String INVITEE_UID = "invitee_uid";

        // 邀请页面
        public static final String INVITE_WEBPAGE_TYPE = "invite_webpage_type";
        /**
         * These are the two expected values for the INVITE_WEBPAGE_TYPE key; any other text
         * matches neither.
         */
        public static final String INVITE_WEBPAGE_TYPE_SHARE = "share";
        public static final String INVITE_WEBPAGE_TYPE_INVITE = "invite";
    }

    /** 下载参数配置项 */
    public static class DownloadParam {
        public static final String DOWNLOAD_ID = "download_id";
    }

    /** 搜索内容类型 */
    public static class SearchContentType {
        public static final String SEARCH_FORUM_THREAD = "thread";
        public static final String SEARCH_DRAMA = "drama";
    }

    /** DeepLink参数配置项 */
    public static class DeepLinkParam {
        /**
         * The key texts mix styles: action is lowercase, while dramaId and channelCode are
         * camelCase. Uri query lookups are case-sensitive, so the exact text must be used.
         */
        public static final String ACTION = "action";
        public static final String ACTION_PLAY_DRAMA = "playdrama";
        public static final String CONTENT_ID = "dramaId";
        public static final String CHANNEL_CODE = "channelCode";
    }

    /** 导航栏频道名称 */
    public static class NavigatorChannelName {
        /**
         * These are display labels, and RECOMMEND_BUSINESS and RECOMMEND_DRAMA have identical
         * text, so identifying a channel by its label cannot tell those two apart.
         */
        public static final String FORUM_FOLLOWING = "追踪";
        public static final String FOLLOWING_DRAMA = "追剧";
        public static final String FRIENDS_NETWORK = "人脉";
        public static final String MY_INFO = "我的";
        public static final String RECOMMEND_BUSINESS = "推荐";
        public static final String DISCOVER_BUSINESS = "商机";
        public static final String RECOMMEND_DRAMA = "推荐";
        public static final String DISCOVER_DRAMA = "剧场";
        public static final String SHORT_VIDEO = "小视频";
    }

    public static class FollowingChannelName {
        public static final String FORUM_PUBLISH = "我发布的";
        public static final String FORUM_REPLY = "最近回复";
        public static final String FORUM_FAVOR = "我的收藏";
    }

    public static class ForumMessageChannelName {
        public static final String SYSTEM_NOTIFICATION = "系统通知";
        public static final String MY_MESSAGE = "我的消息";
    }

    public static class ForumThreadParam {
        public static final String DUANJU_OPTION_KEY = "duanju_classification";
        public static final String THREAD_DETAIL_SORTOPTION = "sortoption";
        public static final String THREAD_DETAIL_THREADLIST = "threadlist";
        /**
         * This is a word, not a number, so Integer.parseInt on it throws NumberFormatException;
         * any numeric handling of category ids has to check for it first.
         */
        public static final String DEFAULT_SORT_OPTION_CATEGORY_ID = "all";
    }

    /** 提醒通知类型 */
    public static class ReminderNotificationType {
        /**
         * The reminder types step by ten from 100 to 130 and do not overlap the SysNotificationID
         * values, but nothing here links a type to its notification id.
         */
        public static final int SIGN_IN = 100;
        public static final int REWARD_OPEN_TREASURE = 110;
        public static final int REWARD_MEAL_CLAIM = 120;
        public static final int REWARD_WATCH_DUANJU = 130;
    }

    /** 微信分享内容相关常量 */
    public static class WxShareContentParam {
        public static final String WECHAT_SHARE_TITLE = "wechat_share_title";
        public static final String WECHAT_SHARE_URL = "wechat_share_url";
        public static final String WECHAT_SHARE_DESCRIPTION = "wechat_share_description";
        public static final String WECHAT_SHARE_THUMBNAIL_URI = "wechat_share_thumbnail_uri";
        public static final String WECHAT_SHARE_TARGET_SCENE = "wechat_share_target_scene";
    }

    /** 分享网页相关常量 */
    public static final class ShareWebPageParam {
        public static final String DEFAULT_WEB_URL = "https://www.shortplay.example";
        public static final String DEFAULT_COVER_IMAGE = "https://www.shortplay.example/static/image/task/share_app_cover.png" ;
        /**
         * This has the same text as WeChatInfo.APP_NAME but is a separate literal, so renaming the
         * app means editing both.
         */
        public static final String DEFAULT_TITLE = "演示应用";
        public static final String THUMB_URL = "thumb_url";
        public static final String IS_TIMELINE = "is_timeline";
        public static final String WEB_URL = "web_url";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String COVER_IMAGE = "cover_image";
    }

    /** 剧集相关常量 */
    public static final class DramaDetailConfig {
        public static final String KEY_FROM_GID = "from_gid";  //短剧合集id参数key
        // config global speed
        public static final String KEY_GLOBAL_SPEED = "djxsdk_tt_player_global_speed";

        /**
         * Each KEY_ string is a separate key. KEY_GLOBAL_SPEED above does not use the key_ prefix
         * that the rest share, so a scan for that prefix would miss it.
         */
        public static final String KEY_DRAMA_HIDE_MORE = "key_drama_hide_more";
        public static final String KEY_DRAMA_HIDE_BACK = "key_drama_hide_back";
        public static final String KEY_DRAMA_FREE_SET = "key_drama_free_set";
        public static final String KEY_DRAMA_LOCK_SET = "key_drama_lock_set";
        public static final String KEY_DRAMA_HIDE_CELLULAR_TOAST = "key_drama_hide_cellular_toast";
        public static final String KEY_DRAMA_HIDE_REWARD_DIALOG = "key_drama_hide_reward_dialog";
        public static final String KEY_DRAMA_BOTTOM_OFFSET = "key_drama_bottom_offset";
        public static final String KEY_DRAMA_TOP_OFFSET = "key_drama_top_offset";
        public static final String KEY_DRAMA_INSERT_CUSTOM_VIEW = "key_drama_insert_custom_view";

        public static final String KEY_DRAMA_HIDE_BOTTOM_INFO = "key_drama_hide_bottom_info";
        public static final String KEY_DRAMA_HIDE_TOP_INFO = "key_drama_hide_top_info";

        public static final String KEY_DRAMA_ICP_BOTTOM_MARGIN = "key_drama_icp_bottom_margin";
        public static final String KEY_DRAMA_SCRIPT_TOP_MARGIN = "key_drama_script_top_margin";
        public static final String KEY_CUSTOM_REPORT_PAGE = "key_custom_report_page";
        public static final String KEY_VISIBLE_TIMER_ENABLED = "key_visible_timer_enabled";

        // 隐藏喜欢按钮
        public static final String KEY_DRAMA_HIDE_LIKE_BUTTON = "key_drama_hide_like_button";
        // 隐藏追剧按钮
        public static final String KEY_DRAMA_HIDE_FAVOR_BUTTON = "key_drama_hide_favor_button";

        // 短剧播放页面是否支持无限追剧
        public static final String KEY_DRAMA_ENABLE_INFINITY = "key_drama_enable_infinity";
        // 开启中间页面的广告
        public static final String KEY_DRAMA_INSERT_DRAW_AD = "key_drama_insert_draw_ad";
        // 自定义中间页广告配置
        public static final String KEY_DRAMA_INSERT_DRAW_AD_CONFIG = "key_drama_insert_draw_ad_config";

        public static final String KEY_DRAMA_AD_MODE = "key_drama_ad_mode";
        public static final String KEY_DRAMA_ENABLE_CONTINUES_UNLOCK = "key_drama_enable_continues_unlock";
        public static final String KEY_DRAMA_PLAY_DURATION = "key_drama_play_duration";
    }

    /** 设备信息 */
    public static class DeviceInfo {
        public static final String DEVICE_OS_ANDROID = "androidos";
    }

    public static class WeChatInfo {
        public static final String APP_NAME = "演示应用";
        public static final String APP_ID = "YOUR_WECHAT_APP_ID";
        public static final String APP_SECRET = "";

        public static final String WECHAT_CODE = "wechat_code";
        /**
         * openid and unionid are bare texts, while the other keys here carry a wechat_ prefix, so
         * lookups must use exactly these strings.
         */
        public static final String WECHAT_OPEN_ID = "openid";
        public static final String WECHAT_TOKEN_INFO = "wechat_token_info";
        public static final String WECHAT_ACCESS_TOKEN = "wechat_access_token";
        public static final String WECHAT_UNION_ID = "unionid";
        public static final String WECHAT_USER_INFO = "wechat_user_info";
        public static final String WECHAT_EXPIRATION_AT = "wechat_expiration_at";
        public static final String WECHAT_EXPIRATION_IN = "wechat_expiration_in";
        public static final String WECHAT_REFRESH_TOKEN = "wechat_refresh_token";
        public static final String JS_WXLOGIN_REQUEST = "js_wxlogin_request";
    }

    public static class ShowMsgActivity {
        /**
         * The showmsg_ prefix keeps these three keys distinct from plain keys such as
         * ShareWebPageParam.TITLE, whose text is just title.
         */
        public static final String STitle = "showmsg_title";
        public static final String SMessage = "showmsg_message";
        public static final String BAThumbData = "showmsg_thumb_data";
    }

    public static class RewardName {
        public static final String CREDIT_COIN = "金币";
    }
}
