/*
 * Supplies the user-facing text for the app-update screens in English, Vietnamese, Spanish or
 * Chinese. The constructor reads a language code once from a shared preferences file, and each
 * text method hands its four translations to one private selector that picks the one matching that
 * code.
 */
package com.dalrerio.tv;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdateCopy {
  /**
   * Fixed at construction, so a language change saved later is only seen by a new instance.
   */
  private final String lang;

  public UpdateCopy(Context c) {
    // The preferences file is named after MainActivity's full class name with the app's package
    // prefix removed; if the package name were com.dalrerio.tv, the file would be "MainActivity".
    // A class outside that prefix keeps its full name.
    String name = MainActivity.class.getName();
    String prefix = c.getPackageName() + ".";
    if (name.startsWith(prefix)) name = name.substring(prefix.length());
    SharedPreferences p = c.getSharedPreferences(name, Context.MODE_PRIVATE);
    // English is used when no language has been saved yet.
    lang = p.getString("network_language", "en");
  }

  /**
   * Argument order must stay en, vi, es, zh. The code is matched exactly, so a value such as "VI"
   * or "vi-VN", or any language not listed, falls back to English.
   */
  private String t(String en, String vi, String es, String zh) {
    return switch (lang) {
      case "vi" -> vi;
      case "es" -> es;
      case "zh" -> zh;
      default -> en;
    };
  }

  public String title() {
    return t(
        "DALRERIO update",
        "Cập nhật DALRERIO",
        "Actualizar DALRERIO",
        "更新 DALRERIO");
  }

  public String ready() {
    return t(
        "An update is ready. We recommend installing it. You can keep watching instead; your channels and settings stay saved.",
        "Bản cập nhật đã sẵn sàng. Bạn nên cập nhật, nhưng vẫn có thể tiếp tục xem. Các kênh và cài đặt sẽ được giữ lại.",
        "Hay una actualización lista. Recomendamos instalarla. Puedes seguir viendo; tus canales y ajustes se conservarán.",
        "更新已准备好，建议安装。您也可以继续观看；频道和设置将会保留。");
  }

  public String update() {
    return t("Update now", "Cập nhật ngay", "Actualizar ahora", "立即更新");
  }

  public String later() {
    return t("Later", "Để sau", "Más tarde", "稍后");
  }

  public String watching() {
    return t("Keep watching", "Tiếp tục xem", "Seguir viendo", "继续观看");
  }

  public String close() {
    return t("Close", "Đóng", "Cerrar", "关闭");
  }

  public String checking() {
    return t("Checking for an update…", "Đang kiểm tra cập nhật…",
        "Buscando actualizaciones…", "正在检查更新…");
  }

  public String current() {
    return t(
        "DALRERIO is up to date.",
        "DALRERIO đã được cập nhật.",
        "DALRERIO está actualizado.",
        "DALRERIO 已是最新版本。");
  }

  public String preparing() {
    return t(
        "Preparing your update…",
        "Đang chuẩn bị cập nhật…",
        "Preparando la actualización…",
        "正在准备更新…");
  }

  public String installing() {
    return t(
        "Finishing your update…",
        "Đang hoàn tất cập nhật…",
        "Finalizando la actualización…",
        "正在完成更新…");
  }

  public String permission() {
    return t(
        "One quick setup",
        "Thiết lập một lần",
        "Un ajuste rápido",
        "一次性设置");
  }

  /**
   * The quoted setting label is kept identical, in English, across all four translations.
   */
  public String permissionHelp() {
    return t(
        "On the next screen, turn on ‘Allow from this source’, then press Back. DALRERIO will continue your update.",
        "Ở màn hình tiếp theo, bật ‘Allow from this source’, rồi nhấn Quay lại. DALRERIO sẽ tiếp tục cập nhật.",
        "En la siguiente pantalla, activa ‘Allow from this source’ y pulsa Atrás. DALRERIO continuará la actualización.",
        "请在下一个屏幕开启 ‘Allow from this source’，然后按返回。DALRERIO 将继续更新。");
  }

  public String proceed() {
    return t("Continue", "Tiếp tục", "Continuar", "继续");
  }

  public String retry() {
    return t("Try again", "Thử lại", "Reintentar", "重试");
  }

  public String failed() {
    return t(
        "The update couldn’t finish. You can keep watching and try again later.",
        "Chưa thể hoàn tất cập nhật. Bạn có thể tiếp tục xem và thử lại sau.",
        "No se pudo completar la actualización. Puedes seguir viendo y reintentarlo más tarde.",
        "更新未能完成。您可以继续观看，稍后再试。");
  }
}
