package nl.ixvodex.fews.pi;

import java.util.HashMap;
import java.util.Map;

/**
 * The type of map file used in the Map stack.
 */
public enum PiMapStackType
{
  /**
   * Ascii format.
   */
  ASCII("ascii"),

  /**
   * PC Raster format.
   */
  PCRGRID("pcrgrid"),

  /**
   * USGS Bil format.
   */
  USGS("usgs");

  /**
   * Maps each lower-case external name to its constant. Lookup is case sensitive, and an unknown
   * name gives null.
   */
  private static final Map<String, PiMapStackType> MAP =
    new HashMap<>(PiMapStackType.class.getEnumConstants().length);

  private String name;

  static {
    for (PiMapStackType constant : PiMapStackType.class.getEnumConstants())
      MAP.put(constant.name, constant);
  }

  private PiMapStackType(String name)
  {
    this.name = name;
  }

  
  public static PiMapStackType get(String name)
  {
    if (name == null)
      throw new IllegalArgumentException("name == null");
    return MAP.get(name);
  }
}
