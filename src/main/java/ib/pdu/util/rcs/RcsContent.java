/*
 * Turns RCS message content into a JSON string of the form {"body":...}. The constructor picks one
 * of three layouts by service type: carousel card arrays spread over the numbered title,
 * description and media fields; a template whose content JSON is kept as a tree; or single title,
 * description and media strings. toString then writes either the template tree or the exposed
 * fields under "body". It first sets empty card strings to null, which changes the object's state.
 */
package ib.pdu.util.rcs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ib.frame.exception.IBException;
import ib.pdu.rta.PduConst;

public class RcsContent {
    protected static Gson gson
            = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    @Expose
    @SerializedName("title") protected String title;
    @Expose
    @SerializedName("description") protected String description;
    @Expose
    @SerializedName("media") protected String media;
    @Expose
    @SerializedName("title1") protected String title1;
    @Expose
    @SerializedName("description1") protected String description1;
    @Expose
    @SerializedName("media1") protected String media1;
    @Expose
    @SerializedName("title2") protected String title2;
    @Expose
    @SerializedName("description2") protected String description2;
    @Expose
    @SerializedName("media2") protected String media2;
    @Expose
    @SerializedName("title3") protected String title3;
    @Expose
    @SerializedName("description3") protected String description3;
    @Expose
    @SerializedName("media3") protected String media3;
    @Expose
    @SerializedName("title4") protected String title4;
    @Expose
    @SerializedName("description4") protected String description4;
    @Expose
    @SerializedName("media4") protected String media4;
    @Expose
    @SerializedName("title5") protected String title5;
    @Expose
    @SerializedName("description5") protected String description5;
    @Expose
    @SerializedName("media5") protected String media5;
    @Expose
    @SerializedName("title6") protected String title6;
    @Expose
    @SerializedName("description6") protected String description6;
    @Expose
    @SerializedName("media6") protected String media6;

    /**
     * Set only for the template service types. When it is non-null, toString writes it alone and
     * ignores every other field.
     */
    @Expose
    @SerializedName("template_json") protected JsonElement template_json;

    /**
     * service_type must not be null, because equals is called on it directly. Each of subject,
     * content and img_url is skipped when null or empty, so a carousel can have titles without
     * media or the reverse.
     */
    public RcsContent(String service_type, String subject, String content, String img_url) throws IBException {
        // Caps the cards at six, matching the six numbered sets of title, description and media
        // fields.
        int RCS_MAX_CARD = 6;

        JsonParser jsonParser = new JsonParser();
        JsonArray temp = null;

            if(service_type.equals(PduConst.SERVICE_TYPE_RCS_CAROUSEL))
            {

                try
                {
                    if(subject != null && !subject.equals("")) {
                        // subject must be a JSON object whose "subject" key holds an array of
                        // strings. For example {"subject":["A","B"]} sets title1="A" and
                        // title2="B" and leaves title3 to title6 null.
                        temp = jsonParser.parse(subject).getAsJsonObject().get("subject").getAsJsonArray();

                        // Arrays are checked before any assignment, but the titles from an earlier
                        // array stay set if a later array fails this check.
                        if (temp.size() > RCS_MAX_CARD) {
                            throw new IBException("E925", "Maximum number of RCS cards exceeded");
                        }

                        // Index i is stored in the field numbered i+1. The size check above
                        // guarantees that i never passes 5.
                        for(int i =0; i < temp.size(); i++) {

                            if(i==0)
                                title1 = temp.get(i).getAsString();

                            if(i==1)
                                title2 = temp.get(i).getAsString();

                            if(i==2)
                                title3 = temp.get(i).getAsString();

                            if(i==3)
                                title4 = temp.get(i).getAsString();

                            if(i==4)
                                title5 = temp.get(i).getAsString();

                            if(i==5)
                                title6 = temp.get(i).getAsString();

                        }
                    }
                    if(content != null && !content.equals("")) {
                        // Same mapping as the titles, but read from the "content" key and stored
                        // into the description fields.
                        temp = jsonParser.parse(content).getAsJsonObject().get("content").getAsJsonArray();

                        if (temp.size() > RCS_MAX_CARD) {
                            throw new IBException("E925", "Maximum number of RCS cards exceeded");
                        }

                        for(int i =0; i < temp.size(); i++) {
                            if(i==0)
                                description1 = temp.get(i).getAsString();

                            if(i==1)
                                description2 = temp.get(i).getAsString();

                            if(i==2)
                                description3 = temp.get(i).getAsString();

                            if(i==3)
                                description4 = temp.get(i).getAsString();

                            if(i==4)
                                description5 = temp.get(i).getAsString();

                            if(i==5)
                                description6 = temp.get(i).getAsString();

                        }
                    }
                    if(img_url != null && !img_url.equals("")) {
                        // Same mapping again, read from the "img_url" key and stored into the
                        // media fields.
                        temp = jsonParser.parse(img_url).getAsJsonObject().get("img_url").getAsJsonArray();

                        if (temp.size() > RCS_MAX_CARD) {
                            throw new IBException("E925", "Maximum number of RCS cards exceeded");
                        }


                        for(int i =0; i < temp.size(); i++) {
                            if(i==0)
                                media1 = temp.get(i).getAsString();

                            if(i==1)
                                media2 = temp.get(i).getAsString();

                            if(i==2)
                                media3 = temp.get(i).getAsString();

                            if(i==3)
                                media4 = temp.get(i).getAsString();

                            if(i==4)
                                media5 = temp.get(i).getAsString();

                            if(i==5)
                                media6 = temp.get(i).getAsString();

                        }
                    }

                }
                catch(IBException e)
                {
                    // Rethrows the E925 card-limit error unchanged, so the general handler below
                    // does not turn it into a parse error.
                    throw e;
                }
                catch(Exception e)
                {
                    // Any other failure becomes E924 with the cause attached. This includes bad
                    // JSON, a missing key (get returns null), a value that is not an object or
                    // array, and an item that cannot be read as a string.
                    throw new IBException("E924","Fail to Parse JSON",e);
                }


            }
            else if(service_type.equals(PduConst.SERVICE_TYPE_RCS_TEMPLATE_CELL) || service_type.equals(PduConst.SERVICE_TYPE_RCS_TEMPLATE))
            {
                try
                {
                    if(content != null && !content.equals(""))
                    {
                        // strict syntax check before the lenient parse
                        gson.fromJson(content, Object.class);
                        // The strict fromJson call above has already rejected malformed text. This
                        // lenient parse keeps the content as a generic tree, so any JSON shape
                        // passes through unchanged.
                        template_json  = jsonParser.parse(content);
                    }
                }
                catch(JsonSyntaxException e)
                {
                    // Only syntax errors are converted here. An empty or null content leaves
                    // template_json null, so toString falls back to serializing the fields.
                    throw new IBException("E924","Fail to Parse JSON");
                }
            }
            else
            {
                // For every other service type the three inputs are copied as plain strings. Empty
                // inputs stay null so they are left out of the JSON.
                if(subject != null && !subject.equals(""))
                    title = subject;
                if(content != null && !content.equals(""))
                    description = content;
                if(img_url != null && !img_url.equals(""))
                    media = img_url;
            }



    }
    @Override
    public String toString()
    {
        JsonObject jsonContent = new JsonObject();
        JsonParser jsonParser = new JsonParser();

        // The template tree is used as the body exactly as it was parsed.
        if(template_json != null)
            jsonContent.add("body", template_json);
        else {

            //공백 체크
            if(description1 != null && description1.length() == 0) { description1 = null; }
            // Empty card strings are turned into null so Gson leaves those keys out. For example
            // title2="" produces no "title2" key. The single title, description and media fields
            // are not cleared this way.
            if(description2 != null && description2.length() == 0) { description2 = null; }
            if(description3 != null && description3.length() == 0) { description3 = null; }
            if(description4 != null && description4.length() == 0) { description4 = null; }
            if(description5 != null && description5.length() == 0) { description5 = null; }
            if(description6 != null && description6.length() == 0) { description6 = null; }
            if(media1 != null && media1.length() == 0) { media1 = null; }
            if(media2 != null && media2.length() == 0) { media2 = null; }
            if(media3 != null && media3.length() == 0) { media3 = null; }
            if(media4 != null && media4.length() == 0) { media4 = null; }
            if(media5 != null && media5.length() == 0) { media5 = null; }
            if(media6 != null && media6.length() == 0) { media6 = null; }
            if(title1 != null && title1.length() == 0) { title1 = null; }
            if(title2 != null && title2.length() == 0) { title2 = null; }
            if(title3 != null && title3.length() == 0) { title3 = null; }
            if(title4 != null && title4.length() == 0) { title4 = null; }
            if(title5 != null && title5.length() == 0) { title5 = null; }
            if(title6 != null && title6.length() == 0) { title6 = null; }
            // The Gson output is reparsed into a tree so it nests under "body" as an object rather
            // than as a quoted string.
            jsonContent.add("body", jsonParser.parse(gson.toJson(this)));

        }

        return jsonContent.toString();
    }


}
