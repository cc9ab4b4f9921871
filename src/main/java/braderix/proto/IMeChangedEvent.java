package braderix.proto;

public interface IMeChangedEvent {

	/**
	 * 自身信息变更事件
	 */
	
	static final int TYPE_PORTRAIT = 1;	//头像
	
	static final int TYPE_NICK = 2;	//昵称	
	
	static final int TYPE_SIGN = 3;			//签名
	
	static final int TYPE_SEX = 4;			//性别	
	
	static final int TYPE_BIRTHDAY = 5;  //生日
	
	static final int TYPE_AREA = 6; //地域
	
	static final int TYPE_INTRODUCE = 7; //说明
	
	/**
	 * type names which profile field changed, one of the TYPE_* values 1 to 7.
	 */
	public void onMeChanged(final int type);
	
}
