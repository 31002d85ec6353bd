package ir.evrimex.app.activity;

/**
 * The list of referents: cityList's screen over the referent list.
 */
public class refList extends cityList {
    {
        // These fields are set only after cityList's constructor has returned.
        path = "http://api.example/webservice/register/referent";
        title = "لیست مراجع تقلید";
        nameKey = "selectedref";
        idKey = "selectedrefID";
    }
}
