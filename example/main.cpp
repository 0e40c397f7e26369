struct Shape { virtual ~Shape() {} };
struct Polygon : Shape {};
struct Square : Polygon {};

int twice(int x) {
    return x * 2
}

int main() {
    int y = twice(2);
    return twice(y);
}
