/*
 * Builds the failover part of a message and renders it as JSON wrapped as
 * {"failover":{"mt":{...}}}. The constructor stores five plain strings and parses the file key
 * text into a JSON tree, and toString serializes the exposed fields and nests them under the two
 * wrapper keys.
 */
package ib.pdu.util.rcs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ib.frame.exception.IBException;

public class FailoverMtData {

	protected static Gson gson
        = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Expose @SerializedName("serviceType") protected String serviceType;
	@Expose @SerializedName("text") protected String text;
	@Expose @SerializedName("title") protected String title;
	@Expose @SerializedName("prefix") protected String prefix;
	@Expose @SerializedName("timeoutSend") protected String timeoutSend;
	@Expose @SerializedName("fileKey") protected JsonElement fileKey;

	public FailoverMtData(String serviceType, String text, String title,
			String prefix, String timeoutSend, String fileKey) throws IBException
	    {
		    this.serviceType        = serviceType;
		    this.text               = text;
		    this.title              = title;
		    this.prefix             = prefix;
		    this.timeoutSend        = timeoutSend;

            // A null or empty key leaves fileKey null. JsonParser.parse is lenient, so the sample
            // "[samplekey1,samplekey2]" becomes the array ["samplekey1","samplekey2"] even though
            // its items are unquoted.
            if(fileKey != null && fileKey.length() > 0)
            {
                try
                {
                    JsonParser parser      = new JsonParser();
                    this.fileKey     = parser.parse(fileKey);
                }
                catch(JsonSyntaxException e)
                {
                    throw new IBException("E924","Fail to Parse JSON fileKey:"+fileKey);
                }

            }

            return;
	    }

    @Override
    public String toString()
    {
		JsonParser parser     = new JsonParser();
		// The Gson output is parsed back into a JsonObject so it can be added as a child tree;
		// adding the string itself would nest it as one quoted string.
		JsonObject mt              = parser.parse(gson.toJson(this)).getAsJsonObject();
		JsonObject failover        = new JsonObject();
		JsonObject json_failover   = new JsonObject();


        failover.add("mt", mt);
		json_failover.add("failover", failover);

        return json_failover.toString();
    }

    public static void main(String[] args)
    {
        try
        {
            FailoverMtData data = new FailoverMtData(
                    "0"
                    , "내용"
                    , "제목"
                    , "[재발신]"
                    , "0"
                    , "[samplekey1,samplekey2]"
                    );
            System.out.println(data.toString());
        }
        catch(Exception e)
        {

        }
    }
}
