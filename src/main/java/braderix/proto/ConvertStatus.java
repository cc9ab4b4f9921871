/*
 * Turns an ILinkEvent link or login status code into the name of its constant, for logging and
 * debugging. The switch holds one case per known status. Any other value, including a code added
 * to ILinkEvent but not to this switch, maps to the placeholder string "......." instead of
 * raising an error.
 */
package braderix.proto;

public final class ConvertStatus {
   /**
    * Case labels must be compile-time constants, so every ILinkEvent status used here is a
    * constant; if two of them shared a value, this switch would not compile.
    */
   public static final String LinkStatus2String(int status){
       String strStatus = "";
       switch (status) {
        case ILinkEvent.LINK_INIT:
            strStatus = "LINK_INIT";
            break;
        case ILinkEvent.LINK_LBS:
            strStatus = "LINK_LBS";
            break;
        case ILinkEvent.LINK_AUTH:
            strStatus = "LINK_AUTH";
            break;
        case ILinkEvent.LINK_GETMAIL:
            strStatus = "LINK_GETMAIL";
            break;
        case ILinkEvent.LOGIN_SUCCESS:
            strStatus = "LOGIN_SUCCESS";
            break;
        case ILinkEvent.RELOGIN_SUCCESS:
            strStatus = "RELOGIN_SUCCESS";
            break;
        case ILinkEvent.NET_BROKEN:
            strStatus = "NET_BROKEN";
            break;
        case ILinkEvent.LBS_SHUTDOWN:
            strStatus = "LBS_SHUTDOWN";
            break;
        case ILinkEvent.LINK_KEY_ERROR:
            strStatus = "LINK_KEY_ERROR";
            break;
        case ILinkEvent.EXCHANGE_PASSWORD:
            strStatus = "EXCHANGE_PASSWORD";
            break;
        case ILinkEvent.SERVER_REDIRECT:
            strStatus = "SERVER_REDIRECT";
            break;
        case ILinkEvent.USER_NONEXIST:
            strStatus = "USER_NONEXIST";
            break;
        case ILinkEvent.UNKNOWN:
            strStatus = "UNKNOWN";
            break;
        case ILinkEvent.BLACK_ACCOUNT:
            strStatus = "BLACK_ACCOUNT";
            break;
        case ILinkEvent.BLACK_MACHINE:
            strStatus = "BLACK_MACHINE";
            break;
        case ILinkEvent.LOGIN_TIMEOUT:
            strStatus = "LOGIN_TIMEOUT";
            break;
        case ILinkEvent.LINK_NET_ERROR:
            strStatus = "LINK_NET_ERROR";
            break;
        case ILinkEvent.LINK_OVERTIME:
            strStatus = "LINK_OVERTIME";
            break;
        case ILinkEvent.LOCK_OVERTIME:
            strStatus = "LOCK_OVERTIME";
            break;
        case ILinkEvent.LBS_NET_ERROR:
            strStatus = "LBS_NET_ERROR";
            break;
        case ILinkEvent.LBS_ERROR:
            strStatus = "LBS_ERROR";
            break;
        case ILinkEvent.PASSWD_ERROR:
            strStatus = "PASSWD_ERROR";
            break;
        case ILinkEvent.SERVER_ERROR:
            strStatus = "SERVER_ERROR";
            break;
        case ILinkEvent.TIMEOUT:
            strStatus = "TIMEOUT";
            break;
        case ILinkEvent.KICKOFF:
            strStatus = "KICKOFF";
            break;
        case ILinkEvent.LOGOUT:
            strStatus = "LOGOUT";
            break;
        case ILinkEvent.PROTOCOL_OLD:
            strStatus = "PROTOCOL_OLD";
            break;
        case ILinkEvent.NON_EMAIL:
            strStatus = "NON_EMAIL";
            break;
        case ILinkEvent.LBS_ERROR_DNS:
            strStatus = "LBS_ERROR_DNS";
            break;
        case ILinkEvent.CLIENT_OLD:
            strStatus = "CLIENT_OLD";
            break;
            
        // Any code without a case, including a newly added status, maps to this placeholder
        // instead of failing.
        default:
            strStatus = ".......";
            break;
        }
       return strStatus;
   }
}
