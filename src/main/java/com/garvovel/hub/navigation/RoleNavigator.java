package com.garvovel.hub.navigation;

import com.garvovel.hub.model.User;
import com.garvovel.hub.session.SessionManager;

/**
 * RoleNavigator — role-based navigation.
 * 
 * Determines the correct post-login destination, authorized role adaptation,
 * and guards against unauthorized role access based on user metadata.
 */
public class RoleNavigator {
    
    /**
     * Returns the allowed dashboard destination base role code for the user.
     */
    public static String resolveAuthorizedRole(User user, String intentExtraRole) {
        // Returns a lower-cased role code, or null for inactive or invalid users.
        if (user == null || !user.isActive() || !user.hasValidRole()) {
            return null; // No role found, cannot resolve (Fail-safe)
        }
        
        // Sales and canvasing users can adapt their view to the requested role
        if (user.isSales() || user.isCanvasing()) {
            // The requested role is honoured only for sales or canvasing users, and only when it
            // is "sales" or "canvasing". Any other request falls back to the user's own role.
            if (intentExtraRole != null && ("sales".equalsIgnoreCase(intentExtraRole) || 
                                            "canvasing".equalsIgnoreCase(intentExtraRole))) {
                return intentExtraRole.toLowerCase();
            }
            // fallback to user's native base role
            return user.getRole().toLowerCase();
        }
        
        return user.getRole().toLowerCase();
    }

    /**
     * Returns true if the authenticated user has permission to access the target role
     * based on their own role or the sales/canvasing switching rule.
     */
    public static boolean canAccessRole(User user, String targetRole) {
        // The admin check comes before the role checks, so even an admin user asking for "admin"
        // is refused.
        if (user == null || !user.isActive() || !user.hasValidRole() || targetRole == null) {
            return false;
        }

        // Administrators are blocked from operational mobile routes.
        if ("admin".equalsIgnoreCase(targetRole) || "administrator".equalsIgnoreCase(targetRole)) {
            return false;
        }

        if (user.isSales() || user.isCanvasing()) {
            // Sales and Canvasing are permitted to switch between operational sales & canvasing hubs
            return "sales".equalsIgnoreCase(targetRole) || "canvasing".equalsIgnoreCase(targetRole);
        }

        // Standard user can only access their single matching designated role
        return user.getRole().equalsIgnoreCase(targetRole);
    }
    
    /**
     * Determines the correct destination based on the user's role
     * @param sessionManager The session manager to check login status
     * @return Destination enum indicating where to navigate
     */
    public static Destination determineDestination(SessionManager sessionManager) {
        // If not logged in, go to login
        if (sessionManager == null || !sessionManager.isLoggedIn()) {
            return Destination.LOGIN;
        }
        
        User user = sessionManager.getCurrentUser();
        // A logged-in session with a null user still resolves to LOGIN through the guard below.
        return determineDestinationForUser(user);
    }
    
    /**
     * Determines the correct destination based on a specific user object
     * @param user The user to check
     * @return Destination enum indicating where to navigate
     */
    public static Destination determineDestinationForUser(User user) {
        // Guard against null, inactive, or invalid users
        if (user == null || !user.isActive() || !user.hasValidRole()) {
            return Destination.LOGIN;
        }
        
        // Route based on validated role
        if (user.isAdmin()) {
            // Admins are blocked from mobile login
            return Destination.LOGIN;
        } else if (user.isSales()) {
            return Destination.MAIN_SALES;
        } else if (user.isCanvasing()) {
            return Destination.MAIN_CANVASING;
        } else if (user.isDelivery()) {
            return Destination.MAIN_DELIVERY;
        } else {
            // Defensive fallback - should not reach here if hasValidRole() works correctly
            return Destination.LOGIN;
        }
    }
    
    /**
     * Destination enum for type-safe navigation targeting
     */
    public enum Destination {
        LOGIN,
        MAIN_DELIVERY,
        MAIN_SALES,
        MAIN_CANVASING,
        MAIN_ADMIN
    }
}
