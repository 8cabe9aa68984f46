/*
 * Holds RCS message settings and buttons and serializes them as JSON. The constructor copies
 * identifiers, header, footer and options, and parses the button list text into a JSON array.
 * toString writes all exposed fields directly. RcsButtonParse converts one simple button object of
 * the form {type, name, data} into a nested action object. It reads nothing from the instance
 * fields.
 */
package ib.pdu.util.rcs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ib.frame.exception.IBException;

public class RcsData
{
	
	/**
	 * Serializes only exposed fields and omits null ones.
	 */
	protected static Gson gson
            = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	
	@Expose @SerializedName("chatbotId") protected String chatbotId;
	@Expose @SerializedName("groupId") protected String groupId;
	@Expose @SerializedName("agencyId") protected String agencyId;
	@Expose @SerializedName("brandId") protected String brandId;
	@Expose @SerializedName("messagebaseId") protected String messagebaseId;
	@Expose @SerializedName("header") protected String header;
	@Expose @SerializedName("footer") protected String footer;
	/**
	 * Because these are primitives, expiryOption and copyAllowed are always written, as 0 and
	 * false when the caller gives no real values.
	 */
	@Expose @SerializedName("expiryOption") protected int expiryOption;
	@Expose @SerializedName("copyAllowed") protected boolean copyAllowed;
	@Expose @SerializedName("buttons") protected JsonArray rcsBtnInfo;
	@Expose @SerializedName("brandKey") protected String brandKey;
    	@Expose @SerializedName("agencyKey") protected String agencyKey;

	public RcsData(String serviceType
			, String chatbotId
			, String groupId
			, String messagebaseId
			, String agencyId
			, String brandId
			, String header
			, String footer
			, int expiryOption
			, Boolean copyAllowed
			, String btn_info
			, String brandKey
            , String agencyKey) throws IBException
	    {
		    JsonParser jsonParser = new JsonParser();
   		    this.chatbotId          = chatbotId;
   		    this.groupId            = groupId;
   		    this.messagebaseId      = messagebaseId;
   		    this.agencyId           = agencyId;
   		    this.brandId            = brandId;
   		    this.header             = header;
   		    this.footer             = footer;
   		    this.expiryOption       = expiryOption;
   		    // The Boolean argument is unboxed here, so a null copyAllowed throws a
   		    // NullPointerException.
   		    this.copyAllowed        = copyAllowed;
		    this.brandKey           = brandKey;
            this.agencyKey          = agencyKey;

            if(btn_info != null && !btn_info.equals(""))
            {
                try
                {
                    // Lenient parse of the button text. Only JsonSyntaxException becomes E924. If
                    // the input is null or empty, rcsBtnInfo stays null and "buttons" is left out
                    // of the output.
                    this.rcsBtnInfo = jsonParser.parse(btn_info).getAsJsonArray();
                }
                catch(JsonSyntaxException e)
                {
                    throw new IBException("E924","Fail to Parse JSON rcs_btn_info:"+btn_info);
                }
            }
   		    return;
	    }
			

	@Override
	public String toString()
	{
		// Returns a flat object with the exposed keys, with the buttons array included as parsed.
		return gson.toJson(this);
	}
	
	/**
	 * Checks the button and builds {"action":{<category>:{<action>:{...}},"displayText":name}}.
	 * The type and name keys are required. data is required only for types that copy it into the
	 * action.
	 */
	public JsonObject RcsButtonParse(JsonObject btn) throws IBException
	{
		JsonObject rtnObj = new JsonObject();
		
		String btn_type = "";
		String btn_name = "";
		String btn_data = "";
		
		if(btn.get("type") == null)
		{
			throw new IBException("E927", "RCS Button Mandatory(type)" + btn.toString());
		}
		
		if(btn.get("name") == null)
		{
			throw new IBException("E927", "RCS Button Mandatory(name)" + btn.toString());
		}
		
		btn_type = btn.get("type").getAsString();
		btn_name = btn.get("name").getAsString();
		
		// These five types read data below. Checking it here turns a missing value into an E927
		// error rather than a NullPointerException.
		if(btn_type.equals("URL") 
				|| btn_type.equals("MAP_QRY") 
				|| btn_type.equals("COPY")
				|| btn_type.equals("SEND_V")
				|| btn_type.equals("CALL"))
		{
			if(btn.get("data") == null)
			{
				throw new IBException("E927", "RCS Button Mandatory(data):" + btn.toString());
			}
		}

		// An empty type string passes the checks above, because it is in neither the data list nor
		// any known type, so this rejects it explicitly.
		if(btn_type == null || btn_type.equals(""))
		{
			throw new IBException("E927", "RCS button type missing");
		}
		
		JsonObject obj = new JsonObject();
		JsonObject obj1 = new JsonObject();
		JsonObject obj2 = new JsonObject();
		JsonObject obj3 = new JsonObject();
		// Example: {"type":"URL","name":"Go","data":"u"} becomes
		// {"action":{"urlAction":{"openUrl":{"url":"u"}},"displayText":"Go"}}.
		if(btn_type.equals("URL"))
		{
			btn_data = btn.get("data").getAsString();
			obj.addProperty("url", btn_data);
			obj2.add("openUrl", obj);
			obj3.add("urlAction", obj2);
		}
		else if(btn_type.equals("MAP_LOC"))
		{
			
		}
		else if(btn_type.equals("MAP_QRY"))
		{
			btn_data = btn.get("data").getAsString();
			obj.addProperty("query", btn_data);
			obj1.add("location", obj);
			obj1.addProperty("fallbackUrl", "https://www.google.com/maps/search");
			obj2.add("showLocation", obj1);
			obj3.add("mapAction", obj2);
		}
		else if(btn_type.equals("MAP_SEND"))
		{
			// This type needs no data, and the location request is written as an empty object.
			// MAP_LOC, CALENDAR and SEND_T add nothing, so for those types the action holds only
			// displayText.
			obj2.add("requestLocationPush", obj);
			obj3.add("mapAction", obj2);
		}
		else if(btn_type.equals("CALENDAR"))
		{
			
		}
		else if(btn_type.equals("COPY"))
		{
			btn_data = btn.get("data").getAsString();
			obj.addProperty("text", btn_data);
			obj2.add("copyToClipboard", obj);
			obj3.add("clipboardAction", obj2);
		}
		else if(btn_type.equals("SEND_T"))
		{
		
		}
		else if(btn_type.equals("SEND_V"))
		{
			btn_data = btn.get("data").getAsString();
			obj.addProperty("phoneNumber", btn_data);
			obj.addProperty("type", "VIDEO");
			obj2.add("composeRecordingMessage", obj);
			obj3.add("composeAction", obj2);
		}
		else if(btn_type.equals("CALL"))
		{
			btn_data = btn.get("data").getAsString();
			obj.addProperty("phoneNumber", btn_data);
			obj2.add("dialPhoneNumber", obj);
			obj3.add("dialerAction", obj2);
		}
		else
		{
			throw new IBException("E927", "Not a supported RCS Button Type :" + btn_type);
		}
		
		// The display text is added to every supported type, including those whose branch left the
		// action empty.
		obj3.addProperty("displayText", btn_name);
		rtnObj.add("action", obj3);

		return rtnObj;
	}

	
}
