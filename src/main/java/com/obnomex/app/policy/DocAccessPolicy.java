/*
 * Decides whether the user may open an issue by checking three sources in turn: local per-issue
 * access, then the store and subscription access model, then the external subscription checks, to
 * which an SSO check is added. Without a current date nothing is granted. Within the model, each
 * item can grant access as a group subscription, a single purchase, or a matching store product.
 * With server-side verification, a store match also needs the item to be synced.
 */
package com.obnomex.app.policy;

import com.obnomex.app.SsoAccessCheck;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessItemList;
import com.obnomex.p4p.policies.access.AccessManager;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;

import app.brivetor.Issue;
import app.brivetor.Product;

import java.util.Date;
import java.util.List;

    /**
 * Enhanced version to check the access details:
 * - purchased digital paper subscriptions in stores
 * - extern aboType
 */
public class DocAccessPolicy extends AccessManager {

    @Override
    public boolean hasDocAccess(Issue issue) {
        Date now = App.getInstance().getCurrentDate();
        // With no current date no time window can be checked, so access is denied before local
        // access or external subscriptions are even looked at.
        if (now == null) {
            return false;
        }
        UserIssuesModel userIssues = App.getInstance().getUserIssuesPolicy().getUserIssuesModel();
        if (userIssues != null && userIssues.hasLocalAccess(issue.getId())) {
            return true;
        }
        // Check the access model
        Product product = issue.findProduct(false);
        List<Product> products = issue.getProducts(false);
        AccessItemList accessModel = getAccessModel();

        if (accessModel != null) {
            // The model is skipped when the issue has no products and its single product is
            // missing or renewable; control then goes straight to the external checks.
            if (products.size() > 0 || (product != null && !product.isRenewable())) {
                for (AccessItem accessItem : accessModel.getItems()) {
                    if (accessItem == null) continue;
                    // new abomodels
                    if (accessItem.isAboProduct()) {
                        if (accessItem.getType() == AccessItem.AccessType.ABO &&
                                accessItem.getGroupId() == issue.getGroupId()) {
                            if (accessItem.isActiveOn(now)) {
                                return true;
                            }
                        } else if (accessItem.getType() == AccessItem.AccessType.SINGLE &&
                                accessItem.getGroupId() == issue.getGroupId()) {
                            // A single item naming this issue grants access with no date check; an
                            // item whose issue id is -1 grants it only while active now.
                            if (accessItem.getIssueId() == issue.getId()) {
                                return true;
                            } else if (accessItem.getIssueId() == -1) {
                                if (accessItem.isActiveOn(now)) {
                                    return true;
                                }
                            }
                        }
                    }
                    // Check any product
                    if (accessItem.getType() == AccessItem.AccessType.ABO) {
                        // A subscription item matches when any of the issue's products has the
                        // same store product id, ignoring case.
                        for (Product p : products) {
                            if (p != null && p.getProductId() != null &&
                                    p.getProductId().equalsIgnoreCase(accessItem.getOriginalStoreProduct())) {
                                if (accessItem.isActiveOn(now)) {
                                    if (usesServerSidePaymentsVerification()) {
                                        if (accessItem.isSync()) {
                                            return true;
                                        }
                                    } else {
                                        // onDeviceVerification
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    // If there is a product, it must match
                    if (product != null &&
                            accessItem.getType() == AccessItem.AccessType.SINGLE &&
                            accessItem.getIssueId() == issue.getId() &&
                            product.getProductId().equalsIgnoreCase(accessItem.getOriginalStoreProduct())) {
                        // This branch is reached only for a single item tied to this issue whose
                        // store product equals the issue's product.
                        if (usesServerSidePaymentsVerification()) {
                            if (accessItem.isSync()) {
                                return true;
                            }
                        } else {
                            // onDeviceVerification
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no model item granted access; external checks include the SSO check added
        // in loadExternalAbos.
        return hasExternalAboAccess(issue);
    }

    @Override
    protected void loadExternalAbos() {
        // The parent's external checks are loaded first and the SSO check is appended after them.
        super.loadExternalAbos();
        addExternalAbo(new SsoAccessCheck());
    }

}
