/*
 * Room permission codes, written in hex, from none at 0 to update_member_car at 0x36, with
 * max_auth_code one above the highest. They are distinct sequential numbers rather than bit flags,
 * so OR-ing them does not build a set of permissions.
 */
package braderix.proto;

/**
 * 权限码定义
 */
public class auth_code {
	// none
	public static final int none = 0x00000000;

	// 所有房间的基本权限 000000xx
	public static final int change_room_owner = 0x00000003;
	/**
	 * OR-ing two codes gives a third code rather than a combination: room_broadcast 0x04 with
	 * change_room_owner 0x03 makes 0x07, which is add_remove_child_room.
	 */
	public static final int room_broadcast = 0x00000004;
	public static final int remove_room = 0x00000005;
	public static final int edit_room_info = 0x00000006;
	public static final int add_remove_child_room = 0x00000007;
	public static final int add_remove_room_member = 0x00000008;
	public static final int add_remove_room_admin = 0x00000009;
	public static final int add_remove_child_room_admin = 0x0000000a;
	public static final int add_remove_room_vip = 0x0000000b;
	public static final int add_remove_room_tvip = 0x0000000c;
	public static final int add_remove_room_ban_list = 0x0000000d;
	public static final int kick_user_from_room = 0x0000000e;
	public static final int kick_all_user_from_room = 0x0000000f;
	public static final int control_user_voice = 0x00000010;
	public static final int control_user_text = 0x00000011;
	public static final int control_room_voice = 0x00000012;
	public static final int control_room_text = 0x00000013;
	/**
	 * 0x15 is declared before 0x14, so the exclude_from codes are not listed in numeric order.
	 */
	public static final int exclude_from_admin_edit = 0x00000015;
	public static final int exclude_from_member_edit = 0x00000014;
	public static final int exclude_from_chairman_mode = 0x00000016;
	public static final int exclude_from_vip_edit = 0x00000017;
	public static final int exclude_from_tvip_edit = 0x00000018;
	public static final int exclude_from_mic_order_mode = 0x00000019;
	public static final int exclude_from_limited_room = 0x0000001a;
	public static final int exclude_from_voice_ban = 0x0000001b;
	public static final int exclude_from_text_ban = 0x0000001c;
	public static final int exclude_from_kick_user = 0x0000001d;
	public static final int exclude_from_passwd_room = 0x0000001e;
	public static final int exclude_from_schedule = 0x0000001f;
	public static final int exclude_from_banlist = 0x00000020;
	public static final int exclude_from_queue = 0x00000021;
	public static final int exclude_from_count_limit = 0x00000022;
	public static final int set_others_voice_by_key = 0x00000023; // 能否设置其他人microphone的音量
	public static final int set_room_voice_by_key = 0x00000024;// 能否设置房间microphone的音量
	public static final int schedule_people = 0x00000025; // 能检测房间情况
	public static final int change_room_mode = 0x00000026; // 能更改房间模式
	public static final int change_mic_mode = 0x00000027; // 更改麦序模式
	public static final int change_mic_order = 0x00000028; // 更改麦序
	public static final int add_remove_from_mic_queue = 0x00000029; // 队列管理
	/**
	 * 0x2a is skipped here, and 0x01 and 0x02 are skipped above, so the range 0 to 0x36 has three
	 * unused values.
	 */
	public static final int change_mic_time = 0x0000002b; // 更改麦序时间
	public static final int change_mic_owner = 0x0000002c; // 能否动态修改麦序中的角色或者他人
	public static final int remove_room_from_favor = 0x0000002d; // 能否把房间从个人房间中删掉
	public static final int withdraw_from_guild = 0x0000002e; // 能否退出公会
	public static final int direct_kick_from_room = 0x00000032; // 可以瞬间进出房间
	public static final int change_sess_order = 0x00000034; // 能修改顺序
	public static final int member_text = 0x00000035; // 成员文字聊天
	/**
	 * 0x2f, 0x30 and 0x31 come after 0x35 in the listing but fill the gap between 0x2e and 0x32.
	 */
	public static final int room_voice = 0x0000002F; // 房间语音
	public static final int room_text = 0x00000030; // 房间文字聊天
	public static final int schedule_room = 0x00000031; // 可以在任何时候进入房间
	public static final int exclude_from_room_text_ban = 0x00000033; // 拥有此权限可以在房间被禁言时仍然发言
	
	/**
	 * The highest defined code; max_auth_code below is this value plus one, so every defined code
	 * lies below it.
	 */
	public static final int update_member_car = 0x00000036;

	// 最大权限码
	public static final int max_auth_code = 0x00000037;

}
