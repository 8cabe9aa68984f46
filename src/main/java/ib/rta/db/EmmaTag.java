/*
 * Holds a DB index and client sub-id as strings and converts them to and from JSON with one shared
 * Gson instance. Only @Expose fields are mapped, under the keys "Db Index" and "client_sub_id";
 * for example, 1 and abc give {"Db Index":"1","client_sub_id":"abc"}.
 */
package ib.rta.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * DB Index, client_sub_id 정보를 JSON으로 변환하는 클래스
 */
public class EmmaTag {
	protected static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Expose
	@SerializedName("Db Index")
	private String dbIndex;
	
	@Expose
	@SerializedName("client_sub_id")
	private String clientSubId;
	
    @Override
    public String toString() {
    	// toString and toJson produce the same text.
    	return gson.toJson(this);
    }
    
    public String toJson()
    {
    	return gson.toJson(this);
    }
	
	public static EmmaTag getEmmaTagFromJson(String json)
	{
		return gson.fromJson(json, EmmaTag.class);
	}

	public String getDbIndex() {
		return dbIndex;
	}

	public void setDbIndex(String dbIndex) {
		this.dbIndex = dbIndex;
	}

	public String getClientSubId() {
		return clientSubId;
	}

	public void setClientSubId(String clientSubId) {
		this.clientSubId = clientSubId;
	}
}
