package braderix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout the code inflates loads, with each view the code looks up in it, of the type the
 * code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {

    // The project's own views, by name: some of them compile only with the whole app.
    private static final String ROW = "braderix.views.RcCommonRowView";
    private static final String TOGGLE = "braderix.views.RcToggleLayout";
    private static final String YEDIT = "braderix.views.YEditText";
    private static final String PAGER = "android.support.v4.view.ViewPager";

    private static final Object[] TITLE = { R.id.rc_title_bar_left, Button.class,
            R.id.rc_title_bar_title, TextView.class, R.id.rc_title_bar_right, Button.class };
    private static final Object[] BOTTOMBAR = { R.id.chatting_bottombar_send, Button.class,
            R.id.chatting_bottombar_input, YEDIT, R.id.chatting_bottombar_pick_emotion, ImageView.class,
            R.id.chatting_bottombar_emotions, GridView.class, R.id.chatting_bottombar_photo, ImageView.class };

    /** layout, then pairs of id and type (a class, a class name, or a group of such pairs). */
    private static final Object[][] LAYOUTS = {
        { R.layout.about }, { R.layout.main_1 }, { R.layout.friends_main }, { R.layout.recent },
        { R.layout.recent_item }, { R.layout.get_crop_picture_main },
        { R.layout.guider_1 }, { R.layout.guider_2 }, { R.layout.guider_lastone, R.id.guider_lastone_btn, Button.class },
        { R.layout.app_guider_main, R.id.app_guider_main_content, "braderix.views.ScrollViewGroup",
            R.id.app_guider_main_indicator, "braderix.views.PageIndicatorView" },
        { R.layout.applyfor_vg_member, TITLE, R.id.applyfor_vg_member_portrait, ImageView.class,
            R.id.applyfor_vg_member_vg_name, TextView.class, R.id.applyfor_vg_member_vg_id, TextView.class,
            R.id.applyfor_vg_member_content, EditText.class, R.id.applyfor_vg_member_words, TextView.class },
        { R.layout.applyfor_vg_member_result, TITLE, R.id.applyfor_vg_member_result_text, TextView.class,
            R.id.applyfor_vg_member_result_join, Button.class, R.id.applyfor_vg_member_result_cancel, Button.class },
        { R.layout.change_chatbg_main, TITLE, R.id.change_chatbg_main_camera, ROW,
            R.id.change_chatbg_main_gallery, ROW, R.id.change_chatbg_main_reset, ROW },
        { R.layout.chatting_item2, R.id.chatting_item_receiveview, "braderix.views.YChatReceiveView",
            R.id.chatting_item_sendeview, "braderix.views.YChatSendView" },
        { R.layout.chatting_main, TITLE, BOTTOMBAR, R.id.chatting_main_mainlayout, View.class,
            R.id.chatting_main_title_bar, View.class, R.id.chatting_main_list, ListView.class,
            R.id.chatting_main_cover, ImageView.class },
        { R.layout.chatting_main_header, R.id.chatting_main_header_load_history, TextView.class },
        { R.layout.chatting_more_popup, R.id.chatting_more_popup_profile, View.class,
            R.id.chatting_more_popup_block, TextView.class, R.id.chatting_more_popup_unblock, TextView.class,
            R.id.chatting_more_popup_addfriend, TextView.class, R.id.chatting_more_popup_remove, TextView.class,
            R.id.chatting_more_popup_movetoblacklist, View.class, R.id.chatting_more_popup_remove_chathistory, View.class },
        { R.layout.doodle, TITLE, R.id.doodle_body, "braderix.views.DoodleView" },
        { R.layout.emotions_item, R.id.emotions_item_icon, ImageView.class },
        { R.layout.feedback_main, TITLE, R.id.feedback_main_content, EditText.class,
            R.id.feedback_main_wordcount, TextView.class },
        { R.layout.frd_selector, TITLE, R.id.frd_selector_title_bar, View.class,
            R.id.frd_selector_keyword, EditText.class, R.id.frd_selector_selected_scrollview, HorizontalScrollView.class,
            R.id.frd_selector_selected, LinearLayout.class, R.id.frd_selector_list, ExpandableListView.class },
        { R.layout.frd_selector_item, R.id.frd_selector_item_icon, ImageView.class,
            R.id.frd_selector_item_name, TextView.class, R.id.frd_selector_item_checkbox, CheckBox.class },
        { R.layout.friends, R.id.friends_list, ExpandableListView.class, R.id.friends_im_reconnect, Button.class,
            R.id.friends_im_connecting, ProgressBar.class },
        { R.layout.friends_group_item, R.id.friends_group_item_indicator, ImageView.class,
            R.id.friends_group_item_name, TextView.class, R.id.friends_group_item_count, TextView.class,
            R.id.friends_group_item_line, ImageView.class },
        { R.layout.friends_item, R.id.friends_item_icon, ImageView.class, R.id.friends_item_name, TextView.class,
            R.id.friends_item_signature, TextView.class },
        { R.layout.image_displayer, TITLE, R.id.image_displayer_src, "braderix.views.ImageZoomView",
            R.id.image_displayer_save, ImageView.class },
        { R.layout.invited_join_vg_main, TITLE, R.id.invited_join_vg_content1, TextView.class,
            R.id.invited_join_vg_content2, TextView.class, R.id.invited_join_vg_cancel, Button.class,
            R.id.invited_join_vg_accept, Button.class },
        { R.layout.invited_vg_member_main, TITLE, R.id.invited_vg_member_content1, TextView.class,
            R.id.invited_vg_member_content2, TextView.class, R.id.invited_vg_member_time, TextView.class,
            R.id.invited_vg_member_decline, Button.class, R.id.invited_vg_member_accept, Button.class },
        { R.layout.inviting_account_main, TITLE, R.id.inviting_account_main_portrait, ImageView.class,
            R.id.inviting_account_main_nick, TextView.class, R.id.inviting_account_main_account, TextView.class,
            R.id.inviting_account_main_invitemessage, EditText.class, R.id.inviting_account_main_wordcount, TextView.class },
        { R.layout.login2, R.id.login_main, View.class, R.id.login_account, EditText.class,
            R.id.login_password, EditText.class, R.id.login_show_allaccounts, ImageView.class,
            R.id.login_clear_password, ImageView.class, R.id.login_enter, Button.class,
            R.id.login_remember_password, CheckBox.class, R.id.login_auto_login, CheckBox.class,
            R.id.login_progress_bar, ProgressBar.class },
        { R.layout.notification_item, R.id.notification_item_simple, RelativeLayout.class,
            R.id.notification_item_detail, LinearLayout.class, R.id.notification_item_icon, ImageView.class,
            R.id.notification_item_typename, TextView.class, R.id.notification_item_hint, TextView.class,
            R.id.notification_item_toggle, ImageView.class, R.id.notification_item_timestamp, TextView.class,
            R.id.notification_item_content, TextView.class, R.id.notification_item_decline, Button.class,
            R.id.notification_item_accept, Button.class },
        { R.layout.notifications_main, TITLE, R.id.notifications_list, ListView.class },
        { R.layout.profile_main, TITLE, R.id.profile_main_portrait, ImageView.class,
            R.id.profile_main_portrait_edit, ImageView.class, R.id.profile_main_portrait_editing, ProgressBar.class,
            R.id.profile_main_nick, TextView.class, R.id.profile_main_nick_edit, ImageView.class,
            R.id.profile_main_nick_editing, ProgressBar.class, R.id.profile_main_account, TextView.class,
            R.id.profile_main_gradeicon, ImageView.class, R.id.profile_main_grade, TextView.class,
            R.id.profile_main_jifen, TextView.class, R.id.profile_main_separate, View.class,
            R.id.profile_main_remark_layout, View.class, R.id.profile_main_remark_line, View.class,
            R.id.profile_main_remark_text, TextView.class, R.id.profile_main_remark_edit, ImageView.class,
            R.id.profile_main_sign_text, TextView.class, R.id.profile_main_sign_edit, ImageView.class,
            R.id.profile_main_sign_editing, ProgressBar.class, R.id.profile_main_sex_text, TextView.class,
            R.id.profile_main_sex_edit, ImageView.class, R.id.profile_main_sex_editing, ProgressBar.class,
            R.id.profile_main_birthday_text, TextView.class, R.id.profile_main_birthday_edit, ImageView.class,
            R.id.profile_main_birthday_editing, ProgressBar.class, R.id.profile_main_region_text, TextView.class,
            R.id.profile_main_region_edit, ImageView.class, R.id.profile_main_region_editing, ProgressBar.class,
            R.id.profile_main_introduce_text, TextView.class, R.id.profile_main_introduce_edit, ImageView.class,
            R.id.profile_main_introduce_editing, ProgressBar.class },
        { R.layout.rc_dialog, R.id.rc_dialog_title_layout, View.class, R.id.rc_dialog_title_message, TextView.class,
            R.id.rc_dialog_content_scrollview, ScrollView.class, R.id.rc_dialog_content_relaview, RelativeLayout.class,
            R.id.rc_dialog_bottom_layout, View.class, R.id.rc_dialog_bottom_cancel, Button.class,
            R.id.rc_dialog_bottom_ok, Button.class },
        { R.layout.rc_dialog_date, R.id.rc_dialog_date_year_scrollview, ScrollView.class,
            R.id.rc_dialog_date_month_scrollview, ScrollView.class, R.id.rc_dialog_date_day_scrollview, ScrollView.class,
            R.id.rc_dialog_date_year_linearlayout, LinearLayout.class,
            R.id.rc_dialog_date_month_linearlayout, LinearLayout.class,
            R.id.rc_dialog_date_day_linearlayout, LinearLayout.class },
        { R.layout.rc_dialog_edittext },
        { R.layout.rc_dialog_list, R.id.rc_dialog_list_text, TextView.class, R.id.rc_dialog_list_operation, ImageView.class,
            R.id.rc_dialog_list_line, View.class },
        { R.layout.rc_dialog_progress, R.id.rc_dialog_progress_bar_spinner, ProgressBar.class,
            R.id.rc_dialog_progress_bar_horizontal, ProgressBar.class, R.id.rc_dialog_progress_text, TextView.class },
        { R.layout.rc_dialog_single_choice, R.id.rc_dialog_single_choice_text, TextView.class,
            R.id.rc_dialog_single_choice_icon, ImageView.class, R.id.rc_dialog_single_choice_line, View.class },
        { R.layout.search, R.id.search_keyword, TextView.class, R.id.search_add, Button.class },
        { R.layout.search_account_main, TITLE, R.id.search_account_keyword, EditText.class,
            R.id.search_account_search, Button.class },
        { R.layout.search_frd_main, R.id.search_frd_cancel, Button.class, R.id.search_frd_list, ListView.class,
            R.id.search_frd_keyword, EditText.class },
        { R.layout.settings_clear, TITLE, R.id.settings_clear_portraits_frd, ROW, R.id.settings_clear_portraits_vg, ROW },
        { R.layout.settings_main, TITLE, R.id.settings_main_melayout, RelativeLayout.class,
            R.id.settings_main_myportrait, ImageView.class, R.id.settings_main_mynick, TextView.class,
            R.id.settings_main_remind, ROW, R.id.settings_main_chatbg, ROW, R.id.settings_main_im_chat_textsize, ROW,
            R.id.settings_main_about, ROW, R.id.settings_main_clear, ROW, R.id.settings_main_checkupdate, ROW,
            R.id.settings_main_feedback, ROW, R.id.settings_main_quit, ROW, R.id.settings_main_logoutRC, ROW },
        { R.layout.settings_remind, TITLE, R.id.settings_remind_im, ROW, R.id.settings_remind_vg, ROW },
        { R.layout.settings_remind_im, TITLE, R.id.settings_remind_im_display, TOGGLE,
            R.id.settings_remind_im_sound, TOGGLE, R.id.settings_remind_im_vibrate, TOGGLE,
            R.id.settings_remind_im_hid_content, TOGGLE },
        { R.layout.settings_remind_vg, TITLE, R.id.settings_remind_vg_sound, TOGGLE,
            R.id.settings_remind_vg_vibrate, TOGGLE },
        { R.layout.single_choice_item, R.id.single_choice_item_text, TextView.class,
            R.id.single_choice_item_icon, ImageView.class },
        { R.layout.single_choice_main, TITLE, R.id.single_choice_loading, ProgressBar.class,
            R.id.single_choice_scrollview, ScrollView.class },
        { R.layout.single_vg_chatting_main, BOTTOMBAR, R.id.single_vg_chatting_main_flexible, View.class,
            R.id.single_vg_chatting_main_groupname, TextView.class, R.id.single_vg_chatting_main_mode, View.class,
            R.id.single_vg_chatting_main_messages_list, ListView.class,
            R.id.single_vg_chatting_main_bottom_bar, View.class, R.id.single_vg_mode_top, View.class,
            R.id.single_vg_mode_top_mic_1_all, ImageView.class, R.id.single_vg_mode_top_name, TextView.class,
            R.id.single_vg_mode_top_number, TextView.class, R.id.single_vg_mode_top_time, TextView.class,
            R.id.single_vg_mode_top_toggle, ImageView.class, R.id.single_vg_mode_top_hint_layout, LinearLayout.class,
            R.id.single_vg_mode_top_hint_portrait, ImageView.class, R.id.single_vg_mode_top_hint, TextView.class,
            R.id.single_vg_mode_speakinglist, ListView.class, R.id.single_vg_mic_layout, LinearLayout.class,
            R.id.single_vg_mode_top_mic_2_all, TextView.class, R.id.single_vg_mode_queue_all, Button.class },
        { R.layout.single_vg_chatting_main_speakinglist_item,
            R.id.single_vg_chatting_main_speakinglist_item_portrait, ImageView.class,
            R.id.single_vg_chatting_main_speakinglist_item_name, TextView.class },
        { R.layout.single_vg_chatting_message_item,
            R.id.single_vg_chatting_message_item_receive_layout, View.class,
            R.id.single_vg_chatting_message_item_name_receive, TextView.class,
            R.id.single_vg_chatting_message_item_timestamp_receive, TextView.class,
            R.id.single_vg_chatting_message_item_message_receive, YEDIT,
            R.id.single_vg_chatting_message_item_send_layout, View.class,
            R.id.single_vg_chatting_message_item_timestamp_send, TextView.class,
            R.id.single_vg_chatting_message_item_message_send, YEDIT },
        { R.layout.single_vg_list_child_item, R.id.single_vg_list_child_item_indicator, ImageView.class,
            R.id.single_vg_list_child_item_count, TextView.class, R.id.single_vg_list_child_item_location, ImageView.class,
            R.id.single_vg_list_child_item_name, TextView.class },
        { R.layout.single_vg_list_group_item, R.id.single_vg_list_group_item_indicator, ImageView.class,
            R.id.single_vg_list_group_item_count, TextView.class, R.id.single_vg_list_group_item_location, ImageView.class,
            R.id.single_vg_list_group_item_name, TextView.class, R.id.single_vg_list_group_item_line, ImageView.class },
        { R.layout.single_vg_list_main, R.id.single_vg_list_main_list, ExpandableListView.class },
        { R.layout.single_vg_main, TITLE, R.id.single_vg_main_mainlayout, View.class,
            R.id.single_vg_main_title_bar, View.class, R.id.single_vg_main_tag_list, ImageView.class,
            R.id.single_vg_main_tag_chatting, ImageView.class, R.id.single_vg_main_tag_members, ImageView.class,
            R.id.single_vg_main_slideline, ImageView.class, R.id.single_vg_main_content, PAGER,
            R.id.single_vg_main_cover, ImageView.class },
        { R.layout.single_vg_members_item, R.id.single_vg_members_item_name, TextView.class },
        { R.layout.single_vg_members_main, R.id.single_vg_members_main_list, ListView.class },
        { R.layout.single_vg_more_popup, R.id.single_vg_more_popup_soundoff, TextView.class,
            R.id.single_vg_more_popup_applyformember, TextView.class, R.id.single_vg_more_popup_quitmember, TextView.class,
            R.id.single_vg_more_popup_editcardnick, TextView.class, R.id.single_vg_more_popup_invite_join, TextView.class,
            R.id.single_vg_more_popup_quit, TextView.class },
        { R.layout.text_editor_main, TITLE, R.id.text_editor_main_content, EditText.class,
            R.id.text_editor_main_words, TextView.class },
        { R.layout.vgs_item, R.id.vgs_item_portrait, ImageView.class, R.id.vgs_item_timestamp, TextView.class,
            R.id.vgs_item_online_count, TextView.class, R.id.vgs_item_id, TextView.class, R.id.vgs_item_nick, TextView.class },
        { R.layout.vgs_list, TITLE, R.id.vgs_list, ListView.class },
        { R.layout.vgs_main, TITLE, R.id.vgs_main_title_bar, View.class, R.id.vgs_main_join_channel, Button.class,
            R.id.vgs_main_channel_id, EditText.class, R.id.vgs_main_i_recent_layout, View.class,
            R.id.vgs_main_i_create_layout, View.class, R.id.vgs_main_i_collect_layout, View.class,
            R.id.vgs_main_hot_layout, View.class, R.id.vgs_main_hint, View.class,
            R.id.vgs_main_hint_portrait, ImageView.class, R.id.vgs_main_hint_close, ImageView.class,
            R.id.vgs_main_hint_session_name, TextView.class, R.id.vgs_main_hint_channel_name, TextView.class },
    };

    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.R.style.Theme_Light_NoTitleBar);

    private View inflate(int layout) {
        return LayoutInflater.from(mContext).inflate(layout, new FrameLayout(mContext), false);
    }

    @Test
    public void everyLayoutLoadsWithTheViewsTheCodeLooksUp() {
        List<String> failures = new ArrayList<String>();
        for (Object[] entry : LAYOUTS) {
            int layout = (Integer) entry[0];
            String name = mContext.getResources().getResourceEntryName(layout);
            View root;
            try {
                root = inflate(layout);
            } catch (RuntimeException e) {
                failures.add(name + ": " + e);
                continue;
            }
            List<Object> pairs = new ArrayList<Object>();
            flatten(entry, 1, pairs);
            for (int i = 0; i < pairs.size(); i += 2) {
                int id = (Integer) pairs.get(i);
                View v = root.findViewById(id);
                String idName = mContext.getResources().getResourceEntryName(id);
                if (v == null) {
                    failures.add(name + ": no " + idName);
                } else if (!isA(v, pairs.get(i + 1))) {
                    failures.add(name + ": " + idName + " is " + v.getClass().getName());
                }
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /** What the code relies on beyond ids and types: empty containers, start states, labels. */
    @Test
    public void layoutsHoldWhatTheCodeReliesOn() {
        assertTrue(inflate(R.layout.rc_dialog_edittext) instanceof EditText);

        View dialog = inflate(R.layout.rc_dialog);
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.rc_dialog_content_scrollview)).getChildCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.rc_dialog_content_relaview).getVisibility());
        assertNotNull(dialog.findViewById(R.id.rc_dialog_bottom_layout).findViewById(R.id.rc_dialog_bottom_ok));
        assertEquals(0, ((ViewGroup) inflate(R.layout.single_choice_main)
                .findViewById(R.id.single_choice_scrollview)).getChildCount());

        View vgChat = inflate(R.layout.single_vg_chatting_main);
        assertTrue(vgChat.findViewById(R.id.single_vg_chatting_main_mode).getParent() instanceof LinearLayout);
        int[] gone = { R.id.chatting_bottombar_emotions, R.id.chatting_bottombar_photo,
                R.id.single_vg_mode_speakinglist, R.id.single_vg_mic_layout };
        for (int id : gone) {
            assertEquals(View.GONE, vgChat.findViewById(id).getVisibility());
        }

        View profile = inflate(R.layout.profile_main);
        assertEquals(View.GONE, profile.findViewById(R.id.profile_main_sign_edit).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_main_sign_editing).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_main_remark_edit).getVisibility());
        assertEquals(View.GONE, inflate(R.layout.notification_item)
                .findViewById(R.id.notification_item_detail).getVisibility());

        // The rows take their labels from the RcStyle attributes.
        assertTrue(texts(inflate(R.layout.settings_main).findViewById(R.id.settings_main_about))
                .contains(mContext.getString(R.string.about)));
        List<String> display = texts(inflate(R.layout.settings_remind_im).findViewById(R.id.settings_remind_im_display));
        assertTrue(display.toString(), display.contains(mContext.getString(R.string.settings_message_remind_display))
                && display.contains(mContext.getString(R.string.settings_message_remind_display_explain)));
    }

    private static void flatten(Object[] entry, int from, List<Object> out) {
        for (int i = from; i < entry.length; i++) {
            if (entry[i] instanceof Object[]) {
                flatten((Object[]) entry[i], 0, out);
            } else {
                out.add(entry[i]);
            }
        }
    }

    private static boolean isA(View v, Object type) {
        if (type instanceof Class) {
            return ((Class<?>) type).isInstance(v);
        }
        for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
