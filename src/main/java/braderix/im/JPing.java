/*
 * Carries a single byte under data type 6 saying whether a keep-alive is a ping (0) or a pong (1);
 * that byte is the only field written and read.
 */
package braderix.im;

import java.util.List;

import braderix.pack.DataBuffer;

public class JPing extends braderix.im.JData {
    public static final byte TYPE_PING = 0;
    public static final byte TYPE_PONG = 1;

    byte  DataType()          { return 6; }

    byte  getType()           { return _type;     }

    void  setType(byte type)  { _type = type;     }


    @Override
    public void serialize(List<byte[]> buf)
    {
        push(_type,buf);
    }

  @Override
  public  void deserialize(DataBuffer ba)
    {
        _type =  popByte(ba);
    }

    public JPing()
    {
        DATA_TYPE= 6;
        _type = TYPE_PING;
    }

    JPing(byte type) {
        DATA_TYPE=6;
        _type = type;
    }

    /**
     * Takes over a generic JData's raw type and content. _type stays 0 here, which equals
     * TYPE_PING unless it is set.
     */
    JPing(JData data) {
        this._dataType = data._dataType;
        this._dataContent = data._dataContent;
    }

    public   byte _type;
}
