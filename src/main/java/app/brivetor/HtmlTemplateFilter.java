/*
 * Identifies HTML template files solely by the "avHtmlTemplate" file-name prefix.
 */
package app.brivetor;

import java.io.File;

public class HtmlTemplateFilter {

    public static boolean isHtmlTemplate(File file){
        return file.getName().startsWith("avHtmlTemplate");
    }

}
