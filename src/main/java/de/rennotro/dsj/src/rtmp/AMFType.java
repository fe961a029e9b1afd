/*
 * Holds one typed AMF or AMF3 value and turns it into bytes. encode builds the bytes per type id
 * through the AMF and AMF3 helpers, and encodedLength computes the same size without encoding. The
 * two switches must agree, since the object case allocates its buffer from encodedLength and then
 * copies each child's encode output into it. Objects hold an AMFType array and recurse through
 * both methods.
 */
package de.rennotro.dsj.src.rtmp;

import de.rennotro.dsj.DSJUtils;

public class AMFType {
    
    private Object value;     //value
    private int type;         //AMF/AMF3 type id
    private int encoding;     //AMF/AMF3
	/**
	 * When true, AMF strings get the STRING type byte before their length, adding one byte.
	 */
	private boolean longStrings = true;
    
    public AMFType(int type, Object value){
        this.value = value;
        this.type = type;
        // Type ids with the 0x100 bit mark AMF3, e.g. 260 gives encoding 3 and 2 gives 0.
        this.encoding = (this.type & 0x0100) != 0 ? 3 : 0;
    }
    
    public AMFType(int amfType, Object value, boolean longStrings){
        this.value = value;
        this.type = amfType;
        this.encoding = (this.type & 0x0100) != 0 ? 3 : 0;
        this.longStrings = longStrings;
    }
    
    public Object getValue(){
        return value;
    }
    
    public String toString(){
        return DSJUtils.hex(getType()) +  ": " + getValue().toString();   
    } 
    
    public int getType(){
        return type;
    }
    
    public int getEncoding(){
        return encoding;
    }
    
    /**
     * Returns the encoded bytes for this value, or null for a type id neither switch handles.
     */
    final byte[] encode(){
        byte[] content = null;
        switch(type){
            case AMF.BOOL:
                content = new byte[AMF.LOF_BOOL];
                AMF.encodeBool(((Boolean)value).booleanValue(), content, 0);
                break;
            case AMF.STRING:
				// Checked here without case, unlike AMF.encodeString, so "UNDEFINED" also yields
				// the single byte.
				if(value.toString().equalsIgnoreCase("undefined"))
                	return new byte[]{(byte)AMF.UNDEFINED};
		        // Example: "abc" with long strings needs 3 + 3 = 6 bytes.
		        int len = value.toString().getBytes().length + (longStrings ? 3 : 2);
		        content = new byte[len];
		        AMF.encodeString(value.toString(), longStrings, content, 0);
                break;
            case AMF.OBJECT:
                // Children are copied in order after the OBJECT byte. An end marker appears only
                // if the array ends with an END entry.
                AMFType[] ht = (AMFType[])value;
                content = new byte[encodedLength()];
                content[0] = (byte)AMF.OBJECT;
                int offset = 1;
                for(int i = 0; i < ht.length; i++){
                    byte[] enc;
                    System.arraycopy(enc = ht[i].encode(), 0, content, offset, enc.length);
                    offset += enc.length;
                }
                return content;
            case AMF.NUM:
            case AMF.DATE:
                    // The value is parsed from its string form, so a Number or a numeric string
                    // works. For a date the NUM type byte is replaced and two zero bytes follow,
                    // giving the 11 of LOF_SWFDATE.
                    content = new byte[9 + (type == AMF.DATE ? 2 : 0)];
                    AMF.encodeNum(Double.doubleToLongBits(new Double(value.toString()).doubleValue()), content, 0);
                    if(type == AMF.DATE){
                        content[0] = AMF.DATE;
                        content[9] = content[10] = 0;
                    }
                break;
            case AMF.NULL:
                return new byte[]{(byte)AMF.NULL};
            case AMF.UNDEFINED:
                return new byte[]{(byte)AMF.UNDEFINED};
            case AMF.END:
                return new byte[]{0, 0, (byte)AMF.END};
            // Int and short carry no type byte.
            case AMF.INT:
            	content = new byte[4];
            	AMF.encodeInt(Integer.parseInt(value.toString()), content, 0);
            	break;
            case AMF.SHORT:
            	content = new byte[2];
            	AMF.encodeShort(Integer.parseInt(value.toString()), content, 0);
            	break;
			// AMF3 type ids carry the 0x100 flag
			case 256: return new byte[]{0};
			case 257: return new byte[]{1};
			case 258: return new byte[]{2};
			case 259: return new byte[]{3};
			case 260: 
				// Sized by encoding the value with no target, the same call encodedLength uses, so
				// both agree.
				content = new byte[AMF3.encodeVarLengthInt(Integer.parseInt(value.toString()), null, 0)];
				AMF3.encodeVarLengthInt(Integer.parseInt(value.toString()), content, 0);
				break;
			case 261: 
				content = new byte[9];
				AMF3.encodeDouble(Double.doubleToLongBits(new Double(value.toString()).doubleValue()), content, 0);
				break;
			case 262:
				if(value.toString().equalsIgnoreCase("undefined"))
					return new byte[]{0};
				// Always 3 bytes of overhead here, whatever longStrings says, to match the true
				// passed to AMF3.encodeString.
				content = new byte[value.toString().getBytes().length + 3];
				AMF3.encodeString(value.toString(), true, content, 0);
				break;
        }
        return content;
    }
    
    /**
     * Mirrors encode case by case and returns 0 for unknown types. Example: an object holding a
     * bool and an END gives 1 + 2 + 3 = 6.
     */
    final int encodedLength(){
        int len = 0;
        switch(type){
            case AMF.BOOL:
                len = AMF.LOF_BOOL;
                break;
            case AMF.STRING:
				if(value.toString().equalsIgnoreCase("undefined")){
					len = 1;
					break;
				}
                len = value.toString().getBytes().length + (longStrings ? 3 : 2);
                break;
            case AMF.OBJECT:
                AMFType[] ht = (AMFType[])value;
                len = 1;
                for(int i = 0; i < ht.length; i++)
                    len += ht[i].encodedLength();
                break;
            case AMF.NUM:
            case AMF.DATE:
                len = 9 + (type == AMF.DATE ? 2 : 0);
                break;
            case AMF.NULL:
            case AMF.UNDEFINED:
                len = 1;
                break;
            case AMF.END:
                len = 3;
                break;
            case AMF.INT:
                len = 4;
                break;
            case AMF.SHORT:
                len = 2;
                break;
			case 256:
			case 257:
			case 258:
			case 259:
				len = 1;
				break;
			case 260: 
				len = AMF3.encodeVarLengthInt(Integer.parseInt(value.toString()), null, 0);
				break;
			case 261: 
				len = 9;
				break;
			case 262:
				if(value.toString().equalsIgnoreCase("undefined")){
					len = 1;
					break;
				}
				len = value.toString().getBytes().length + 3;
				break;
        }
        return len;
    }

}
