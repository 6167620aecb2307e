/*
 * Registers game item tokens on a node: a JSON map pairs each item name with a craft path whose
 * query gives the item domain, a coin cost and sometimes a required base item. The coin token is
 * registered first, and then each item recipe is registered in turn.
 */
package org.solsalio.tests;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

import net.tormevia.NodeInit;
import net.tormevia.utils.Utils;

public class GunInit {

    public static void main(String[] args) {
        new GunInit();
    }

    public GunInit() {
        // Keys are item names, and values are craft paths whose query carries the coin price and,
        // for the _black variants, one unit of the base item.
        String guns = "{\n" +
                "  \"ak74\": \"mfm-contract/craft?domain=ak74&coin=2500\",\n" +
                "  \"ak74_black\": \"mfm-contract/craft?domain=ak74_black&coin=600&ak74=1\",\n" +
                "  \"arbalet\": \"mfm-contract/craft?domain=arbalet&coin=4750\",\n" +
                "  \"awp\": \"mfm-contract/craft?domain=awp&coin=4750\",\n" +
                "  \"awp_black\": \"mfm-contract/craft?domain=awp_black&coin=600&awp=1\",\n" +
                "  \"axe\": \"mfm-contract/craft?domain=axe&coin=800\",\n" +
                "  \"beretta\": \"mfm-contract/craft?domain=beretta&coin=500\",\n" +
                "  \"bizon\": \"mfm-contract/craft?domain=bizon&coin=1400\",\n" +
                "  \"deagle\": \"mfm-contract/craft?domain=deagle&coin=650\",\n" +
                "  \"famas\": \"mfm-contract/craft?domain=famas&coin=2250\",\n" +
                "  \"flash\": \"mfm-contract/craft?domain=flash&coin=200\",\n" +
                "  \"galil\": \"mfm-contract/craft?domain=galil&coin=2000\",\n" +
                "  \"granate\": \"mfm-contract/craft?domain=granate&coin=300\",\n" +
                "  \"granate_launcher\": \"mfm-contract/craft?domain=granate_launcher&coin=1200\",\n" +
                "  \"knife\": \"mfm-contract/craft?domain=knife&coin=0\",\n" +
                "  \"laser\": \"mfm-contract/craft?domain=laser&coin=1250\",\n" +
                "  \"m16\": \"mfm-contract/craft?domain=m16&coin=3100\",\n" +
                "  \"magnum\": \"mfm-contract/craft?domain=magnum&coin=600\",\n" +
                "  \"minigun\": \"mfm-contract/craft?domain=minigun&coin=5000\",\n" +
                "  \"mp5\": \"mfm-contract/craft?domain=mp5&coin=1500\",\n" +
                "  \"p90\": \"mfm-contract/craft?domain=p90&coin=2350\",\n" +
                "  \"revolver\": \"mfm-contract/craft?domain=revolver&coin=700\",\n" +
                "  \"rifle\": \"mfm-contract/craft?domain=rifle&coin=3500\",\n" +
                "  \"rpg\": \"mfm-contract/craft?domain=rpg&coin=850\",\n" +
                "  \"ruger\": \"mfm-contract/craft?domain=ruger&coin=550\",\n" +
                "  \"scar\": \"mfm-contract/craft?domain=scar&coin=2750\",\n" +
                "  \"smoke\": \"mfm-contract/craft?domain=smoke&coin=300\",\n" +
                "  \"svd\": \"mfm-contract/craft?domain=svd&coin=4300\",\n" +
                "  \"sword\": \"mfm-contract/craft?domain=sword&coin=950\",\n" +
                "  \"ump45\": \"mfm-contract/craft?domain=ump45&coin=1700\",\n" +
                "  \"uzi\": \"mfm-contract/craft?domain=uzi&coin=1200\",\n" +
                "  \"xm1014\": \"mfm-contract/craft?domain=xm1014&coin=2200\",\n" +
                "  \"zeus\": \"mfm-contract/craft?domain=zeus&coin=200\"\n" +
                "}";
        // Gson's TypeToken keeps the generic Map<String, String> type, so the values come back as
        // plain strings.
        Map<String, String> data = Utils.gson.fromJson(guns, new TypeToken<Map<String, String>>() {}.getType());

        // Creates the "coin" contract token with a supply of one billion, minted through the
        // mint100 path; this runs before any recipe that names a coin price is registered.
        NodeInit.regContractToken("coin", 1_000_000_000D, "mfm-contract/mint100", "<SEED_PHRASE>", NodeInit.TG_USER_SEED);

        for (String gun:data.keySet()) {
            String recipe = data.get(gun);
            // Each recipe path is registered with the shared user seed.
            NodeInit.regRecipeToken(recipe, NodeInit.USER_SEED);
        }
    }
}
