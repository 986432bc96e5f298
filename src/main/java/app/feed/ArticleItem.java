/*
 * Wraps either an article with its list position or an id and label pair, and packs hashes into a
 * long key that tells items apart; getLabel treats null, empty and the text "null" alike as no
 * label.
 */
package app.feed;

import com.obnomex.app.model.Article;

public class ArticleItem {
  private String id;
  private String label;
  private Article article;
  private int index;
  private long key;

  public ArticleItem(Article article, int index) {
    this.article = article;
    this.index = index;
    this.key = article.hashCode();
    this.key = this.key << 32;
    // Article hash fills the high 32 bits; masking keeps a negative date hash from sign-extending
    // over them.
    this.key |= article.getRelativeDate().hashCode() & 0xFFFFFFFFL;
  }

  public String getLabel() {
    return label == null || label.equals("") || label.equals("null") ? null : label;
  }

  public String getId() {
    return id;
  }

  public Article getArticle() {
    return article;
  }

  public int getIndex() {
    return index;
  }

  public long getKey() {
    return key;
  }

  public ArticleItem(String id, String label, int index) {
    this.id = id;
    this.label = label;

    this.key = this.id.hashCode() + this.label.hashCode();
    this.key = this.key << 16;
    this.key |= index;

    this.index = this.id.hashCode() | 0x1;
    this.index = this.index << 8;
    this.index |= index;
  }
}
