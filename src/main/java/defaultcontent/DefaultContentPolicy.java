/*
 * Implements the content policy interface while adding no behavior of its own.
 */
package defaultcontent;

import content.ContentPolicy;

public class DefaultContentPolicy implements ContentPolicy {
}
