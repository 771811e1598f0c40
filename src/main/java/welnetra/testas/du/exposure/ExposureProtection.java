/*
 * Tracks which exposure-protection garments the user has toggled on. Each garment view id maps to
 * a short name and to a pair of background drawables: index 0 for the unselected look and index 1
 * for the selected one. markExposureProtection flips a garment in and out of the selected map and
 * swaps the view's background to match. getSelected exposes that same map, whose keys are the
 * chosen names and whose values are always 1.
 */
package welnetra.testas.du.exposure;

import android.view.View;

import welnetra.testas.du.R;

import java.util.HashMap;

public class ExposureProtection {
    private HashMap<String, Integer> selected = new HashMap<String, Integer>();
    private HashMap<Integer, Integer[]> drawablesById = new HashMap<Integer, Integer[]>();
    private HashMap<Integer, String> namesById = new HashMap<Integer, String>();

    public ExposureProtection() {
        // The map was just created empty by its field initializer, so both tables are filled on
        // every construction.
        if (drawablesById.isEmpty()) {
            initDrawables();
            initNames();
        }
    }

    protected void initDrawables() {
        drawablesById.put(R.id.exposure_pants, new Integer[] {R.drawable.exposure_pants_up, R.drawable.exposure_pants_down });
        drawablesById.put(R.id.exposure_short_wetsuit, new Integer[] {R.drawable.exposure_short_wetsuit_up, R.drawable.exposure_short_wetsuit_down });
        drawablesById.put(R.id.exposure_wetsuit, new Integer[] {R.drawable.exposure_wetsuit_up, R.drawable.exposure_wetsuit_down });
        drawablesById.put(R.id.exposure_drysuit, new Integer[] {R.drawable.exposure_drysuit_up, R.drawable.exposure_drysuit_down });
        drawablesById.put(R.id.exposure_hood, new Integer[] {R.drawable.exposure_hood_up, R.drawable.exposure_hood_down });
        drawablesById.put(R.id.exposure_shoes, new Integer[] {R.drawable.exposure_shoes_up, R.drawable.exposure_shoes_down });
        drawablesById.put(R.id.exposure_gloves, new Integer[] {R.drawable.exposure_gloves_up, R.drawable.exposure_gloves_down });
        drawablesById.put(R.id.exposure_mits, new Integer[] {R.drawable.exposure_mits_up, R.drawable.exposure_mits_down });
    }

    protected void initNames() {
        namesById.put(R.id.exposure_pants, "pants");
        namesById.put(R.id.exposure_short_wetsuit, "short_wetsuit");
        namesById.put(R.id.exposure_wetsuit, "wetsuit");
        namesById.put(R.id.exposure_drysuit, "drysuit");
        namesById.put(R.id.exposure_hood, "hood");
        namesById.put(R.id.exposure_shoes, "shoes");
        namesById.put(R.id.exposure_gloves, "gloves");
        namesById.put(R.id.exposure_mits, "mits");
    }

    public HashMap<String, Integer> getSelected() {
        // Returns the live map, so later toggles show up in it and changes made by the caller
        // affect the toggle state.
        return selected;
    }

    /**
     * Views whose id is not in namesById are ignored. Example: tapping the hood once adds hood
     * with 1 and shows exposure_hood_down; tapping again removes it and restores exposure_hood_up.
     */
    public void markExposureProtection(View view) {
        int viewId = view.getId();
        String exposureName = namesById.get(viewId);
        if (exposureName != null && exposureName.length() > 0) {
            Integer[] drawables = drawablesById.get(viewId);
            if (selected.containsKey(exposureName)) {
                selected.remove(exposureName);
                view.setBackgroundResource(drawables[0]);
            } else {
                selected.put(exposureName, 1);
                view.setBackgroundResource(drawables[1]);
            }
        }
    }
}
