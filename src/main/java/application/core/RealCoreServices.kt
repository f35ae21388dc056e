/*
 * Holds the desktop app's services as constructor properties with no logic of its own: platform
 * facts, directories, settings, text, target discovery and URL opening, the database-backed
 * repositories, notifications, token storage, the auth-flow factory and the subscription helper.
 * Startup builds it once from already-created parts, so code that needs a service reads it from
 * here.
 */
package application.core

import application.core.account.DesktopSubscriptionHelper
import application.core.i18n.I18N
import application.core.icons.RealIconsRepository
import application.core.links.RealLinksRepository
import application.core.links.RealSentLinksRepository
import application.core.notifications.RealNotifications
import application.core.openlink.DesktopUrlOpenerFactory
import application.core.platform.DesktopPlatform
import application.core.rules.RealRulesRepository
import application.core.settings.UserSettingsRepository
import application.core.targets.TargetsRepository
import application.core.targets.discovery.DesktopTargetDiscovery
import application.desktop.main.oidc.DesktopTokenStore
import application.shared.desktop.platform.ApplicationDirectories

import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.flows.CodeAuthFlow

import shared.oidc.OidcBrowserOpener

/**
 * authFlowFactory is a function rather than a flow, so callers create a CodeAuthFlow only when
 * needed, from an OpenID Connect client and a browser opener that may be null.
 */
class RealCoreServices(
    val platform: DesktopPlatform,
    val applicationDirectories: ApplicationDirectories,
    val userSettingsRepository: UserSettingsRepository,
    val i18n: I18N,
    val targetDiscovery: DesktopTargetDiscovery,
    val urlOpenerFactory: DesktopUrlOpenerFactory,
    val linksRepository: RealLinksRepository,
    val targetsRepository: TargetsRepository,
    val rulesRepository: RealRulesRepository,
    val iconsRepository: RealIconsRepository,
    val sentLinksRepository: RealSentLinksRepository,
    val notifications: RealNotifications,
    val tokenStore: DesktopTokenStore,
    val authFlowFactory: (OpenIdConnectClient, OidcBrowserOpener?) -> CodeAuthFlow,
    val subscriptionHelper: DesktopSubscriptionHelper,
)
