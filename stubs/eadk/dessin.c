/* STAND-IN for a third-party catalog app: draws coloured bands on the screen. */
#include "eadk.h"

EADK_APP("Dessin", 0, EADK_SOLID_ICON(0x1F, 0xF8))

static const eadk_color_t bands[] = {0xF800, 0xFD20, 0xFFE0, 0x07E0, 0x001F, 0x781F, 0xFFFF, 0x0000};

int main(void) {
  for (uint16_t i = 0; i < 8; i++) {
    eadk_display_push_rect_uniform((eadk_rect_t){i * 40, 0, 40, EADK_SCREEN_HEIGHT}, bands[i]);
  }
  eadk_display_draw_string("Dessin", (eadk_point_t){8, 8}, true, 0x0000, 0xFFFF);
  while (!eadk_keyboard_key_down(eadk_keyboard_scan(), eadk_key_home)) eadk_timing_msleep(50);
  return 0;
}
