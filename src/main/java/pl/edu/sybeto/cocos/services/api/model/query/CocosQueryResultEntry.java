/*
 * A list of strings from a result: a row's cells or the metadata's column headers. The list is
 * kept as one JSON text column, so a page of rows is read in one select and stays readable
 * after its transaction.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.MappedSuperclass;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

@MappedSuperclass
public abstract class CocosQueryResultEntry extends CocosBean {

    private static final long serialVersionUID = 1L;

    @Convert(converter = ValuesConverter.class)
    @Column(name = "entryValues", columnDefinition = "text")
    private List<String> values = new ArrayList<>();

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * A JSON array of strings; JSON null cells stay null.
     */
    public static class ValuesConverter implements AttributeConverter<List<String>, String> {

        private static final Gson GSON = new Gson();

        @Override
        public String convertToDatabaseColumn(List<String> values) {
            return values == null ? null : GSON.toJson(values);
        }

        @Override
        public List<String> convertToEntityAttribute(String json) {
            return json == null ? new ArrayList<>() : GSON.fromJson(json, new TypeToken<ArrayList<String>>() { }.getType());
        }
    }
}
