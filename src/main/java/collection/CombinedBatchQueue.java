/*
 * Joins the batch-queue contract with disposal, so one object provides both.
 */
package collection;

import lifecycle.Disposable;

public interface CombinedBatchQueue<T> extends BatchQueue<T>, Disposable {
}
