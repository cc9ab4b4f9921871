package braderix.proto;

public final class ConvertStatus {
   public static final String LinkStatus2String(int status){
       String strStatus = "";
       switch (status) {
        case 0:
            strStatus = "LINK_INIT";
            break;
        case 1:
            strStatus = "LINK_LBS";
            break;
        case 4:
            strStatus = "LINK_AUTH";
            break;
        case 14:
            strStatus = "LINK_GETMAIL";
            break;
        case 5:
            strStatus = "LOGIN_SUCCESS";
            break;
        case 17:
            strStatus = "RELOGIN_SUCCESS";
            break;
        case 8:
            strStatus = "NET_BROKEN";
            break;
        case 16:
            strStatus = "LBS_SHUTDOWN";
            break;
        case 21:
            strStatus = "LINK_KEY_ERROR";
            break;
        case 2:
            strStatus = "EXCHANGE_PASSWORD";
            break;
        case 18:
            strStatus = "SERVER_REDIRECT";
            break;
        case 19:
            strStatus = "USER_NONEXIST";
            break;
        case 12:
            strStatus = "UNKNOWN";
            break;
        case 26:
            strStatus = "BLACK_ACCOUNT";
            break;
        case 27:
            strStatus = "BLACK_MACHINE";
            break;
        case 24:
            strStatus = "LOGIN_TIMEOUT";
            break;
        case 23:
            strStatus = "LINK_NET_ERROR";
            break;
        case 28:
            strStatus = "LINK_OVERTIME";
            break;
        case 29:
            strStatus = "LOCK_OVERTIME";
            break;
        case 22:
            strStatus = "LBS_NET_ERROR";
            break;
        case 3:
            strStatus = "LBS_ERROR";
            break;
        case 6:
            strStatus = "PASSWD_ERROR";
            break;
        case 7:
            strStatus = "SERVER_ERROR";
            break;
        case 9:
            strStatus = "TIMEOUT";
            break;
        case 10:
            strStatus = "KICKOFF";
            break;
        case 11:
            strStatus = "LOGOUT";
            break;
        case 13:
            strStatus = "PROTOCOL_OLD";
            break;
        case 15:
            strStatus = "NON_EMAIL";
            break;
        case 20:
            strStatus = "LBS_ERROR_DNS";
            break;
        case 25:
            strStatus = "CLIENT_OLD";
            break;
            
        default:
            strStatus = ".......";
            break;
        }
       return strStatus;
   }
}
