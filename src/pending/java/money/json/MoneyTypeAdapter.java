/*
 * Converts Moneta Money values to and from JSON objects that have two fields, numberStripped and
 * currency. Writing emits the stripped amount and the currency code as a string, or a JSON null
 * for a null value. Reading parses a whole object and accepts currency either as a plain code
 * string or as an object with a currencyCode field. It then builds the Money from the parsed
 * number and that currency.
 */
package money.json;

import jsondom.JsonObject;

import jsondecode.JsonDeserializer;

import jsonencode.JsonTypeAdapter;
import jsonencode.JsonValueWriter;
import jsonencode.JsonWriter;

import jsonparse.JsonParser;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.money.Monetary;

import org.javamoney.moneta.Money;

public class MoneyTypeAdapter implements JsonTypeAdapter, JsonDeserializer {
    /**
     * A shared instance, which is possible because the adapter holds no state.
     */
    public static final MoneyTypeAdapter INSTANCE = new MoneyTypeAdapter();

    @Override
    public int getTypeVersion() {
        return 0;
    }

    @Override
    public void write(JsonWriter writer, Object object, Object fieldName, Type fieldType, int features) {
        Money money = (Money)object;
        if (money == null) {
            writer.writeNull();
        } else {
            JsonValueWriter out = writer.out;
            char open = '{';
            // The opening brace is passed as the separator of the first field. The closing brace
            // is written below as character code 125, which is the code for '}'.
            out.writeFieldValue(open, "numberStripped", money.getNumberStripped());
            writer.out.writeFieldString(',', "currency", money.getCurrency().getCurrencyCode());
            writer.out.write(125);
        }
    }

    @Override
    public <T> T read(JsonParser parser, Type type, Object fieldName) {
        JsonObject json = parser.parseObject();
        Object value = json.get("currency");
        String currencyCode;
        if (value instanceof JsonObject) {
            currencyCode = ((JsonObject)value).getString("currencyCode");
        } else if (value instanceof String) {
            currencyCode = (String)value;
        } else {
            // Any other currency form leaves the code null, and it is passed to
            // Monetary.getCurrency as null.
            currencyCode = null;
        }

        value = json.get("numberStripped");
        // Only BigDecimal, Integer and BigInteger amounts are accepted. A Long, a Double or a
        // missing field throws UnsupportedOperationException.
        if (value instanceof BigDecimal || value instanceof Integer || value instanceof BigInteger) {
            return (T)Money.of((Number)value, Monetary.getCurrency(currencyCode, new String[0]));
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
