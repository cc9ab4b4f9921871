/*
 * Keeps the user's presence state in one static instance returned by inst(). setStatus stores a
 * status, normally one of the RUS_ codes. autoDetect switches automatic detection on or off.
 */
package braderix.im;

public class IMUserStatus {
    static public final int RUS_UNKNOW=-1;
    static public final int RUS_NORMAL=1;
    static public final int RUS_BUSY=2;
    static public final int RUS_AWAY=3;
    static public final int RUS_GAMING=4;
    static public final int RUS_DEFINED=5;
    static public final int MAX_TIME_PAST=3000;

    static IMUserStatus _imUserStatus = new IMUserStatus();
    static IMUserStatus inst() { return _imUserStatus; }

    int _status;	//user status.
    boolean _isAuto;
    int _idles;
    int _minus;

    IMUserStatus()
    {
        _status=RUS_NORMAL;
        _isAuto=false;
        _idles=0;
        _minus=1;
    }

    void autoDetect(boolean detect){
        // Turning detection off also resets the idle count; turning it on keeps whatever count is
        // there.
        if (!detect) {
            _idles=0;
        }
        _isAuto=detect;
    }

    void setStatus(int status) {
        if(_status != status) {
            _status = status;
        }
    }

    int getStatus() {
        return _status;
    }
}
