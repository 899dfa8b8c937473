/** The keys of the current event: Input sets them, the screen reads them in handleInput. */
public final class Keys {
  public static boolean up, down, left, right, fire, leftSoft, rightSoft;
}
