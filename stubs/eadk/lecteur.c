/* STAND-IN for a third-party catalog app: shows its external data file as text. */
#include "eadk.h"

EADK_APP("Lecteur", 0, EADK_SOLID_ICON(0xE0, 0x07))

int main(void) {
  eadk_display_push_rect_uniform((eadk_rect_t){0, 0, EADK_SCREEN_WIDTH, EADK_SCREEN_HEIGHT}, 0xFFFF);
  const char *p = eadk_external_data;
  size_t left = eadk_external_data_size;
  if (left == 0) eadk_display_draw_string("Aucun fichier de donnees", (eadk_point_t){4, 4}, false, 0, 0xFFFF);
  char line[41];
  for (uint16_t y = 4; left > 0 && y < EADK_SCREEN_HEIGHT - 14; y += 16) {
    int n = 0;
    while (left > 0 && n < 40 && *p != '\n') { line[n++] = *p++; left--; }
    if (left > 0 && *p == '\n') { p++; left--; }
    line[n] = 0;
    eadk_display_draw_string(line, (eadk_point_t){4, y}, false, 0, 0xFFFF);
  }
  while (!eadk_keyboard_key_down(eadk_keyboard_scan(), eadk_key_home)) eadk_timing_msleep(50);
  return 0;
}
