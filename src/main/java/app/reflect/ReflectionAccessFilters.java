package app.reflect;

import com.google.gson.ReflectionAccessFilter;
import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Helper class for reflection access checks and reflection filter decisions.
 *
 */
public class ReflectionAccessFilters {
  /** Checks whether the object is accessible, using the JDK's canAccess where available. */
  public static boolean canAccess(AccessibleObject ao, Object instance) {
    return AccessChecker.instance.canAccess(ao, instance);
  }

  /**
   * Returns the first decisive result of the filters for the given class, or ALLOW if no filter
   * decides.
   */
  public static ReflectionAccessFilter.FilterResult resolveDecision(List<ReflectionAccessFilter> filters, Class<?> clz) {
    // Order matters: the first filter that returns anything but INDECISIVE wins and later filters
    // are not consulted. An empty list gives ALLOW.
    for (ReflectionAccessFilter filter : filters) {
      ReflectionAccessFilter.FilterResult filterResult = filter.check(clz);
      if (filterResult != ReflectionAccessFilter.FilterResult.INDECISIVE) {
        return filterResult;
      }
    }
    // No filter decided, so allow
    return ReflectionAccessFilter.FilterResult.ALLOW;
  }

  private static abstract class AccessChecker {
    /**
     * Chosen once during class initialization and shared by all callers.
     */
    public static final AccessChecker instance;

    static {
      AccessChecker checker = null;
      // canAccess is looked up reflectively; without it every access is allowed
      if (JavaVersion.isJava9OrLater()) {
        try {
          // Looked up by reflection so this class still loads on runtimes whose AccessibleObject
          // lacks canAccess.
          Method canAccess = java.lang.reflect.AccessibleObject.class.getDeclaredMethod("canAccess", Object.class);
          checker = new AccessChecker() {
            @Override
            public boolean canAccess(AccessibleObject ao, Object instance) {
              try {
                return (boolean) canAccess.invoke(ao, instance);
              } catch (Exception e) {
                // Any invocation failure, including an exception thrown by canAccess itself,
                // surfaces as an unchecked exception.
                throw new RuntimeException("Failed invoking canAccess", e);
              }
            }
          };
        } catch (NoSuchMethodException ignored) {
          // If the canAccess method could not be found, fall back to allowing access
        }
      }
      // Reached before Java 9 or when the lookup failed; every object is then reported accessible.
      if (checker == null) {
        checker = new AccessChecker() {
          @Override
          public boolean canAccess(AccessibleObject ao, Object instance) {
            return true;
          }
        };
      }
      instance = checker;
    }

    public abstract boolean canAccess(AccessibleObject ao, Object instance);
  }
}
