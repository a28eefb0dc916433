/*
 * Plain value holding a provider's id, display name and privacy-policy URL for ProviderListAdapter
 * rows.
 */
package app.schedule;

public class ProviderItem {
    public String id;
    public String name;
    public String privacyPolicyUrl;

    public ProviderItem(String providerId, String providerName, String privacyUrl) {
        id = providerId;
        name = providerName;
        privacyPolicyUrl = privacyUrl;
    }
}
