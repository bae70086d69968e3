/*
 * One method maps a raw list and an int token to a list.
 */
package app.paging;

import java.util.List;

public interface PageSource {
  List slice(List items, int pageToken);
}
